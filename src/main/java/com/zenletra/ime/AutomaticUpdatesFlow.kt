/*
 * Exposes the automatic-update setting as a Boolean flow derived from a Preferences flow.
 */
package com.zenletra.ime

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class AutomaticUpdatesFlow(
    private val upstream: Flow<Preferences>,
    private val settings: KeyboardSettings
) : Flow<Boolean> {

    override suspend fun collect(collector: FlowCollector<Boolean>) {
        // Each collect call subscribes to upstream anew, wrapping the given collector in a fresh
        // AutomaticUpdatesFlowCollector.
        upstream.collect(AutomaticUpdatesFlowCollector(collector, settings))
    }
}
