/*
 * Turns a Preferences flow into a Boolean haptic flag flow, subscribing upstream only when
 * collected and delegating mapping to HapticFlowCollector.
 */
package com.zenletra.ime

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class HapticFlow(
    private val upstream: Flow<Preferences>,
    private val settings: KeyboardSettings
) : Flow<Boolean> {

    override suspend fun collect(collector: FlowCollector<Boolean>) {
        upstream.collect(HapticFlowCollector(collector, settings))
    }
}
