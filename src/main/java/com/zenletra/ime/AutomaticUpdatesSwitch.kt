/*
 * Draws a toggle for the automatic-updates setting. It shows the value read from the passed State,
 * and on a change it launches a coroutine that saves the new value through KeyboardSettings. The
 * switch never flips on its own: it moves only once the caller's State reflects the saved value.
 */
package com.zenletra.ime

import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Switch
import androidx.compose.material3.SwitchDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

@Composable
internal fun AutomaticUpdatesSwitch(
    scope: CoroutineScope,
    settings: KeyboardSettings,
    automaticUpdatesEnabled: State<Boolean>,
) {
    val enabled = automaticUpdatesEnabled.value
    Switch(
        checked = enabled,
        onCheckedChange = { next -> scope.launch { settings.setAutomaticUpdates(next) } },
        colors = SwitchDefaults.colors(
            checkedThumbColor = MaterialTheme.colorScheme.onPrimaryContainer,
            checkedTrackColor = MaterialTheme.colorScheme.primaryContainer,
        ),
    )
}
