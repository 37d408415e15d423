package com.zenletra.ime

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

/**
 * A Flow of dark theme preferences from the keyboard settings.
 */
class DarkThemeFlow(
    private val upstream: Flow<Preferences>,
    private val settings: KeyboardSettings
) : Flow<Boolean> {

    /**
     * Upstream collection runs in the caller's coroutine and ends or fails when upstream does.
     */
    override suspend fun collect(collector: FlowCollector<Boolean>) {
        upstream.collect(DarkThemeFlowCollector(collector, settings))
    }
}
