package com.zenletra.ime

/**
 * No-argument callback running stopVoiceRecognition on the bound AixKeyboardService receiver.
 */
internal class StopVoiceRecognitionRef(private val receiver: Any) : () -> Unit {
    override fun invoke() {
        (this.receiver as AixKeyboardService).stopVoiceRecognition()
    }
}
