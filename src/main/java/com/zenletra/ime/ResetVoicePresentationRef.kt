/*
 * Unit callback that forwards to resetVoicePresentation on the bound service instance.
 */
package com.zenletra.ime

internal class ResetVoicePresentationRef(private val receiver: AixKeyboardService) : () -> Unit {
    override fun invoke() {
        receiver.resetVoicePresentation()
    }
}
