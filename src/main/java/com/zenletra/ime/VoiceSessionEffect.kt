/*
 * Sealed set of five requested outputs; only CommitFinal and ShowError carry a string payload.
 */
package com.zenletra.ime

sealed interface VoiceSessionEffect {
    data object StartRecognizer : VoiceSessionEffect
    data object StopRecognizer : VoiceSessionEffect
    data object CancelRecognizer : VoiceSessionEffect
    data class CommitFinal(val text: String) : VoiceSessionEffect
    data class ShowError(val message: String) : VoiceSessionEffect
}
