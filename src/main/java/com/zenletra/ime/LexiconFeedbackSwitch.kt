/*
 * Uses the same pattern as the updates toggle, but saves through the LexiconFeedbackRepository
 * fetched for the activity on each change; the shown position follows lexiconFeedbackEnabled, not
 * the tap.
 */
package com.zenletra.ime

import androidx.compose.material3.Switch
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

@Composable
internal fun LexiconFeedbackSwitch(
    scope: CoroutineScope,
    activity: SettingsActivity,
    lexiconFeedbackEnabled: State<Boolean>,
) {
    val enabled = lexiconFeedbackEnabled.value
    Switch(
        checked = enabled,
        onCheckedChange = { next -> scope.launch { LexiconFeedbackRepository.get(activity).setEnabled(next) } },
    )
}
