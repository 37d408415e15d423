/*
 * Emits the haptic setting for each Preferences snapshot received from upstream.
 */
package com.zenletra.ime

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.FlowCollector

class HapticFlowCollector(
    private val downstream: FlowCollector<Boolean>,
    private val settings: KeyboardSettings
) : FlowCollector<Preferences> {

    override suspend fun emit(value: Preferences) {
        // Unset KEY_HAPTIC counts as off, giving false.
        val haptic = value[settings.KEY_HAPTIC] ?: false
        downstream.emit(haptic)
    }
}
