/*
 * Exposes the THREE_D_KEYS flag as a flow by collecting upstream preferences through
 * ThreeDCollector, emitting once per upstream snapshot.
 */
package com.zenletra.ime

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class ThreeDFlow(
    private val upstream: Flow<Preferences>,
    private val settings: KeyboardSettings
) : Flow<Boolean> {
    override suspend fun collect(collector: FlowCollector<Boolean>) {
        upstream.collect(ThreeDCollector(collector, settings))
    }
}
