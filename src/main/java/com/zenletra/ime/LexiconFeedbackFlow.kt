/*
 * Exposes the lexicon feedback flag as a flow: each collection collects the upstream preferences
 * again, with the caller's collector wrapped in LexiconFeedbackCollector.
 */
package com.zenletra.ime

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class LexiconFeedbackFlow(
    private val upstream: Flow<Preferences>,
    private val settings: KeyboardSettings
) : Flow<Boolean> {
    override suspend fun collect(collector: FlowCollector<Boolean>) {
        upstream.collect(LexiconFeedbackCollector(collector, settings))
    }
}
