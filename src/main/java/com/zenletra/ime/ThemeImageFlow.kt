/*
 * Exposes the theme image string as a flow by collecting upstream preferences through
 * ThemeImageCollector; repeated equal values are emitted again, not filtered.
 */
package com.zenletra.ime

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class ThemeImageFlow(
    private val upstream: Flow<Preferences>,
    private val settings: KeyboardSettings
) : Flow<String> {
    override suspend fun collect(collector: FlowCollector<String>) {
        upstream.collect(ThemeImageCollector(collector, settings))
    }
}
