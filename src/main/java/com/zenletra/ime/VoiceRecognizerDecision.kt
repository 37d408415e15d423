package com.zenletra.ime

/**
 * Unavailable means neither backend can start.
 */
sealed interface VoiceRecognizerDecision {
    data class Start(val backend: VoiceRecognizerBackend) : VoiceRecognizerDecision
    data object Unavailable : VoiceRecognizerDecision
}
