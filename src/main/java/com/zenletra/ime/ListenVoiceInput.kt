/*
 * Checks for the offline voice model on the IO dispatcher, then starts listening only if the
 * editor generation, connection identity and shown input view are unchanged; otherwise it starts
 * model preparation and shows a hint.
 */
package com.zenletra.ime

import android.view.inputmethod.InputConnection

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun AixKeyboardService.listenVoiceInput(generation: Long, connection: InputConnection?) {
    val modelInstalled = withContext(Dispatchers.IO) { isVoiceModelInstalled() }
    if (generation != editorGeneration || connection !== editorConnection || !isInputViewShown) return
    if (modelInstalled) {
        listenWithBaseModelReady()
    } else {
        VoiceBaseModelActions.ensureStarted(this)
        showVoiceFeedback(VoicePhase.ERROR, "离线语音正在准备，完成后再次点击麦克风")
    }
}
