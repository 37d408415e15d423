/*
 * Exposes the theme mount string as a flow: each collection collects the upstream preferences
 * again, with the caller's collector wrapped in ThemeMountCollector.
 */
package com.zenletra.ime

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class ThemeMountFlow(
    private val upstream: Flow<Preferences>,
    private val settings: KeyboardSettings
) : Flow<String> {
    override suspend fun collect(collector: FlowCollector<String>) {
        upstream.collect(ThemeMountCollector(collector, settings))
    }
}
