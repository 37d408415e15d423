/*
 * Turns a stream of stored preferences into a stream of appearance strings, one per upstream
 * emission, via AppearanceFlowCollector.
 */
package com.zenletra.ime

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector
import androidx.datastore.preferences.core.Preferences

internal class AppearanceFlow(
    private val upstream: Flow<Preferences>,
    private val settings: KeyboardSettings
) : Flow<String> {
    /**
     * Each call starts its own upstream collection, so separate collectors share no state.
     */
    override suspend fun collect(collector: FlowCollector<String>) {
        upstream.collect(AppearanceFlowCollector(collector, settings))
    }
}
