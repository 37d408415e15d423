/*
 * Unit callback that forwards to stopVoiceRecognition on the bound service instance.
 */
package com.zenletra.ime

internal class StopVoiceRecognitionRef(private val receiver: AixKeyboardService) : () -> Unit {
    override fun invoke() {
        receiver.stopVoiceRecognition()
    }
}
