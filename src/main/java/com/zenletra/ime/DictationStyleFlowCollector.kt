/*
 * Maps every Preferences snapshot to a DictationVisualStyle before handing it downstream.
 */
package com.zenletra.ime

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.FlowCollector

/**
 * A FlowCollector for dictation style preferences.
 */
class DictationStyleFlowCollector(
    private val downstream: FlowCollector<DictationVisualStyle>,
    private val settings: KeyboardSettings
) : FlowCollector<Preferences> {

    override suspend fun emit(value: Preferences) {
        // The raw value is null when DICTATION_STYLE is unset and is passed straight to fromId,
        // which handles any fallback.
        val style = DictationVisualStyle.fromId(value[settings.DICTATION_STYLE])
        downstream.emit(style)
    }
}
