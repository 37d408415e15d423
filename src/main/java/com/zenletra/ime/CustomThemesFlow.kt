/*
 * Exposes the custom themes string as a flow: every collection collects the upstream preferences
 * flow again, with the caller's collector wrapped in CustomThemesCollector.
 */
package com.zenletra.ime

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class CustomThemesFlow(
    private val upstream: Flow<Preferences>,
    private val settings: KeyboardSettings
) : Flow<String> {
    override suspend fun collect(collector: FlowCollector<String>) {
        upstream.collect(CustomThemesCollector(collector, settings))
    }
}
