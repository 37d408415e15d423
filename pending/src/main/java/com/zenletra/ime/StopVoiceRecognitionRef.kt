package com.zenletra.ime

import kotlin.jvm.functions.Function0
import kotlin.jvm.internal.FunctionReferenceImpl

/**
 * No-argument callback running stopVoiceRecognition on the bound AixKeyboardService receiver.
 */
internal class StopVoiceRecognitionRef(receiver: Any) : FunctionReferenceImpl(0, receiver, AixKeyboardService::class.java, "stopVoiceRecognition", "stopVoiceRecognition()V", 0), Function0<Unit> {
    override fun invoke() {
        (this.receiver as AixKeyboardService).stopVoiceRecognition()
    }
}
