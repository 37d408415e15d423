/*
 * Reduces each incoming Preferences snapshot to the AI_ENABLED value and forwards it, emitting
 * false whenever that key has not been stored.
 */
package com.zenletra.ime

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.FlowCollector

class AiFlowCollector(
    private val downstream: FlowCollector<Boolean>,
    private val settings: KeyboardSettings
) : FlowCollector<Preferences> {

    override suspend fun emit(value: Preferences) {
        downstream.emit(value[settings.AI_ENABLED] ?: false)
    }
}
