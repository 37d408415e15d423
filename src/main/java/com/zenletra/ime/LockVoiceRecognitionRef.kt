/*
 * Unit callback whose receiver must be an AixKeyboardService, or the cast throws
 * ClassCastException.
 */
package com.zenletra.ime

internal class LockVoiceRecognitionRef(private val receiver: Any) : () -> Unit {
    override fun invoke() {
        (this.receiver as AixKeyboardService).lockVoiceRecognition()
    }
}
