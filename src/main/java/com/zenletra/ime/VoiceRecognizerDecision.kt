/*
 * Decides which speech recognizer a voice request uses and when a failed request may fall back or
 * resume.
 */
package com.zenletra.ime

import android.speech.SpeechRecognizer

sealed interface VoiceRecognizerDecision {
    data class Start(val backend: VoiceRecognizerBackend) : VoiceRecognizerDecision
    data object Unavailable : VoiceRecognizerDecision
}

/**
 * The on-device recognizer is preferred whenever it is available.
 */
fun chooseVoiceRecognizerBackend(onDeviceAvailable: Boolean, systemAvailable: Boolean) = when {
    onDeviceAvailable -> VoiceRecognizerDecision.Start(VoiceRecognizerBackend.ON_DEVICE)
    systemAvailable -> VoiceRecognizerDecision.Start(VoiceRecognizerBackend.SYSTEM)
    else -> VoiceRecognizerDecision.Unavailable
}

/**
 * Only an on-device attempt that was not stopped moves to the system recognizer. It moves on
 * server, client or language errors, or on a permission error while the app holds the permission.
 */
fun shouldRetryVoiceWithSystem(
    backend: VoiceRecognizerBackend,
    error: Int,
    systemAvailable: Boolean,
    stopRequested: Boolean,
    appPermissionGranted: Boolean = false,
) = backend == VoiceRecognizerBackend.ON_DEVICE &&
    systemAvailable &&
    !stopRequested &&
    (
        error in setOf(
                SpeechRecognizer.ERROR_SERVER, SpeechRecognizer.ERROR_CLIENT,
                SpeechRecognizer.ERROR_LANGUAGE_NOT_SUPPORTED, SpeechRecognizer.ERROR_LANGUAGE_UNAVAILABLE,
            ) ||
            error == SpeechRecognizer.ERROR_INSUFFICIENT_PERMISSIONS && appPermissionGranted
        )

/**
 * Resuming after a permission prompt needs the same package and field within 120 000 ms. A
 * negative elapsed time is refused.
 */
fun voicePermissionResumeAllowed(
    requestedPackage: String, requestedField: Int,
    currentPackage: String, currentField: Int,
    elapsedMillis: Long, permissionGranted: Boolean,
) = permissionGranted &&
    requestedPackage == currentPackage &&
    requestedField == currentField &&
    elapsedMillis in 0..120_000
