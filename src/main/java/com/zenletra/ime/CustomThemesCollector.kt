/*
 * Reads the custom themes string from each preferences snapshot and passes it downstream, emitting
 * an empty string when the key is unset.
 */
package com.zenletra.ime

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.FlowCollector

class CustomThemesCollector(
    private val collector: FlowCollector<String>,
    private val settings: KeyboardSettings
) : FlowCollector<Preferences> {
    override suspend fun emit(value: Preferences) {
        collector.emit(value[settings.CUSTOM_THEMES] ?: "")
    }
}
