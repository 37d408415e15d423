/*
 * Sealed set of inputs to a voice session, so a when over it must cover every variant. Six
 * singletons carry no data, and each data class carries a sessionToken Long beside any payload.
 */
package com.zenletra.ime

sealed interface VoiceSessionAction {
    data object Press : VoiceSessionAction
    data object Release : VoiceSessionAction
    data object Stop : VoiceSessionAction
    data object Cancel : VoiceSessionAction
    data object Lock : VoiceSessionAction
    data object EditorLost : VoiceSessionAction
    data class PartialPreview(val sessionToken: Long, val text: String) : VoiceSessionAction
    /**
     * When a caller omits confirmedText, it is true, so only an explicit false produces an
     * unconfirmed checkpoint.
     */
    data class Checkpoint(
        val sessionToken: Long,
        val remainingText: String,
        val confirmedText: Boolean = true
    ) : VoiceSessionAction
    data class FullRevision(val sessionToken: Long, val text: String) : VoiceSessionAction
    data class FinalResult(val sessionToken: Long, val text: String) : VoiceSessionAction
    data class EndOfSpeech(val sessionToken: Long) : VoiceSessionAction
    data class Error(val sessionToken: Long, val message: String) : VoiceSessionAction
}
