/*
 * Possible results of a voice request. The handoff returns EditorChanged when the field has
 * changed.
 */
package com.zenletra.ime

sealed interface VoiceRecognitionOutcome {
    data class Text(val value: String) : VoiceRecognitionOutcome
    data object Cancelled : VoiceRecognitionOutcome
    data object Failed : VoiceRecognitionOutcome
    data object Unavailable : VoiceRecognitionOutcome
    data object EditorChanged : VoiceRecognitionOutcome
}
