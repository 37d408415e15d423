/*
 * Turns each Preferences snapshot into the dark theme flag for the downstream collector.
 */
package com.zenletra.ime

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.FlowCollector

/**
 * A FlowCollector for dark theme preferences.
 */
class DarkThemeFlowCollector(
    private val downstream: FlowCollector<Boolean>,
    private val settings: KeyboardSettings
) : FlowCollector<Preferences> {

    override suspend fun emit(value: Preferences) {
        // An absent DARK_THEME key reads as false; one Boolean is emitted per snapshot, in
        // upstream order.
        val darkTheme = value[settings.DARK_THEME] ?: false
        downstream.emit(darkTheme)
    }
}
