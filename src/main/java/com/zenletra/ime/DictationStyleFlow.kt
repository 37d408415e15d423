package com.zenletra.ime

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

/**
 * A Flow of dictation style preferences from the keyboard settings.
 */
class DictationStyleFlow(
    private val upstream: Flow<Preferences>,
    private val settings: KeyboardSettings
) : Flow<DictationVisualStyle> {

    /**
     * One style per snapshot, so saving an unrelated preference still re-emits the current style.
     */
    override suspend fun collect(collector: FlowCollector<DictationVisualStyle>) {
        upstream.collect(DictationStyleFlowCollector(collector, settings))
    }
}
