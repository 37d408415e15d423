@file:JvmName("VoiceRecognitionHandoffKt")

package com.zenletra.ime

import android.speech.SpeechRecognizer

/**
 * Only a permission error while the app holds permission, with no transcript, stop or editor
 * change, qualifies.
 */
fun shouldUseForegroundVoiceRecognition(
    error: Int,
    appPermissionGranted: Boolean,
    stopRequested: Boolean,
    hasTranscript: Boolean,
    editorCurrent: Boolean,
) = error == SpeechRecognizer.ERROR_INSUFFICIENT_PERMISSIONS &&
    appPermissionGranted && !stopRequested && !hasTranscript && editorCurrent
