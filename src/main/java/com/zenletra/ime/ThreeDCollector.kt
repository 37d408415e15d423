/*
 * Reads the THREE_D_KEYS flag from each preferences snapshot and passes it downstream, emitting
 * true when no value is stored.
 */
package com.zenletra.ime

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.FlowCollector

class ThreeDCollector(
    private val collector: FlowCollector<Boolean>,
    private val settings: KeyboardSettings
) : FlowCollector<Preferences> {
    override suspend fun emit(value: Preferences) {
        collector.emit(value[settings.THREE_D_KEYS] ?: true)
    }
}
