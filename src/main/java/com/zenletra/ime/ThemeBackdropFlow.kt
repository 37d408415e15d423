/*
 * Turns a stream of stored preferences into a stream of theme backdrop strings, one per upstream
 * emission, via ThemeBackdropFlowCollector.
 */
package com.zenletra.ime

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector
import androidx.datastore.preferences.core.Preferences

internal class ThemeBackdropFlow(
    private val upstream: Flow<Preferences>,
    private val settings: KeyboardSettings
) : Flow<String> {
    /**
     * Each call starts its own upstream collection, so separate collectors share no state.
     */
    override suspend fun collect(collector: FlowCollector<String>) {
        upstream.collect(ThemeBackdropFlowCollector(collector, settings))
    }
}
