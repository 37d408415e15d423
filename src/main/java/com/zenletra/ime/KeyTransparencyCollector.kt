/*
 * Reads key transparency from each preferences snapshot, substitutes
 * DEFAULT_KEY_TRANSPARENCY_PERCENT when unset, and emits the result after passing it through
 * clampKeyTransparencyPercent.
 */
package com.zenletra.ime

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.FlowCollector

class KeyTransparencyCollector(
    private val collector: FlowCollector<Int>,
    private val settings: KeyboardSettings
) : FlowCollector<Preferences> {
    override suspend fun emit(value: Preferences) {
        collector.emit(clampKeyTransparencyPercent(value[settings.KEY_TRANSPARENCY] ?: DEFAULT_KEY_TRANSPARENCY_PERCENT))
    }
}
