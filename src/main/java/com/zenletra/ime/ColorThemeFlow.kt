package com.zenletra.ime

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

/**
 * A Flow of color theme preferences from the keyboard settings.
 */
class ColorThemeFlow(
    private val upstream: Flow<Preferences>,
    private val settings: KeyboardSettings
) : Flow<String> {

    /**
     * Emits the theme name for every snapshot; duplicates are not suppressed, so downstream sees
     * repeats.
     */
    override suspend fun collect(collector: FlowCollector<String>) {
        upstream.collect(ColorThemeFlowCollector(collector, settings))
    }
}
