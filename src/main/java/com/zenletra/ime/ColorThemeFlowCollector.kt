/*
 * Converts every Preferences snapshot into the stored color theme name and passes it downstream.
 */
package com.zenletra.ime

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.FlowCollector

/**
 * A FlowCollector for color theme preferences.
 */
class ColorThemeFlowCollector(
    private val downstream: FlowCollector<String>,
    private val settings: KeyboardSettings
) : FlowCollector<Preferences> {

    override suspend fun emit(value: Preferences) {
        // Falls back to "warm" when COLOR_THEME is unset, so downstream never receives null for a
        // theme.
        val colorTheme = value[settings.COLOR_THEME] ?: "warm"
        downstream.emit(colorTheme)
    }
}
