/*
 * Forwards the automatic-update setting downstream for every Preferences snapshot it receives.
 */
package com.zenletra.ime

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.FlowCollector

class AutomaticUpdatesFlowCollector(
    private val downstream: FlowCollector<Boolean>,
    private val settings: KeyboardSettings
) : FlowCollector<Preferences> {

    override suspend fun emit(value: Preferences) {
        // A missing AUTO_UPDATE key reads as false, so each snapshot still yields exactly one
        // emitted Boolean.
        val automaticUpdates = value[settings.AUTO_UPDATE] ?: false
        downstream.emit(automaticUpdates)
    }
}
