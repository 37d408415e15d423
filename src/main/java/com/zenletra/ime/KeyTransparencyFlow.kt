/*
 * Exposes key transparency as a flow by collecting upstream preferences through
 * KeyTransparencyCollector; every upstream snapshot produces an emission, even when the value is
 * unchanged.
 */
package com.zenletra.ime

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class KeyTransparencyFlow(
    private val upstream: Flow<Preferences>,
    private val settings: KeyboardSettings
) : Flow<Int> {
    override suspend fun collect(collector: FlowCollector<Int>) {
        upstream.collect(KeyTransparencyCollector(collector, settings))
    }
}
