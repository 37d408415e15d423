/*
 * Reads the theme mount string from each preferences snapshot and passes it downstream, emitting
 * "none" when the key is unset.
 */
package com.zenletra.ime

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.FlowCollector

class ThemeMountCollector(
    private val collector: FlowCollector<String>,
    private val settings: KeyboardSettings
) : FlowCollector<Preferences> {
    override suspend fun emit(value: Preferences) {
        collector.emit(value[settings.THEME_MOUNT] ?: "none")
    }
}
