/*
 * Holds one process-wide VoiceRecognitionHandoff shared through this object.
 */
package com.zenletra.ime

internal object ForegroundVoiceRecognition {
    val handoff = VoiceRecognitionHandoff()
}
