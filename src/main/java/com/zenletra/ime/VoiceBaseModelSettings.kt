package com.zenletra.ime

import android.content.Context
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

/** Button that cleans the base model and retries its download; disabled while an action is busy. */
@Composable
fun VoiceBaseModelSettings(context: Context) {
    // Collecting as state recomposes the button when busy flips, so it stays disabled for the
    // whole clean-and-retry.
    val state = VoiceBaseModelActions.state.collectAsState().value
    // Only one clean-and-retry can be started from here until the current action clears busy.
    TextButton(
        onClick = { VoiceBaseModelActions.cleanRetry(context) },
        enabled = !state.busy,
        modifier = Modifier.fillMaxWidth().heightIn(min = 48.dp),
    ) { Text("重新下载并校验基础语音模型") }
}
