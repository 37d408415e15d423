/*
 * Maps each Preferences snapshot to the value under settings.APPEARANCE_ID and emits it
 * downstream, with an empty string when unset.
 */
package com.zenletra.ime

import kotlinx.coroutines.flow.FlowCollector
import androidx.datastore.preferences.core.Preferences

internal class AppearanceFlowCollector(
    private val collector: FlowCollector<String>,
    private val settings: KeyboardSettings
) : FlowCollector<Preferences> {
    override suspend fun emit(value: Preferences) {
        collector.emit(value[settings.APPEARANCE_ID] ?: "")
    }
}
