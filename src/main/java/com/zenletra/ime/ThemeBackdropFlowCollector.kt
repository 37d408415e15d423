/*
 * Maps each Preferences snapshot to the value under settings.THEME_BACKDROP and emits it
 * downstream, emitting "none" when the key is unset.
 */
package com.zenletra.ime

import kotlinx.coroutines.flow.FlowCollector
import androidx.datastore.preferences.core.Preferences

internal class ThemeBackdropFlowCollector(
    private val collector: FlowCollector<String>,
    private val settings: KeyboardSettings
) : FlowCollector<Preferences> {
    override suspend fun emit(value: Preferences) {
        collector.emit(value[settings.THEME_BACKDROP] ?: "none")
    }
}
