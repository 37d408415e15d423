package com.zenletra.ime

import kotlin.jvm.functions.Function0
import kotlin.jvm.internal.FunctionReferenceImpl

/**
 * No-argument callback running lockVoiceRecognition on the bound AixKeyboardService receiver.
 */
internal class LockVoiceRecognitionRef(receiver: Any) : FunctionReferenceImpl(0, receiver, AixKeyboardService::class.java, "lockVoiceRecognition", "lockVoiceRecognition()V", 0), Function0<Unit> {
    override fun invoke() {
        (this.receiver as AixKeyboardService).lockVoiceRecognition()
    }
}
