/*
 * Adapts a flow of Preferences snapshots into a Boolean flow by wrapping each downstream collector
 * in an AiFlowCollector, which reads one setting.
 */
package com.zenletra.ime

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class AiFlow(
    private val upstream: Flow<Preferences>,
    private val settings: KeyboardSettings
) : Flow<Boolean> {

    override suspend fun collect(collector: FlowCollector<Boolean>) {
        upstream.collect(AiFlowCollector(collector, settings))
    }
}
