package com.zenletra.ime

import kotlin.jvm.functions.Function0
import kotlin.jvm.internal.FunctionReferenceImpl

/**
 * Boolean callback for discardComposition; the cast fails unless the receiver is an
 * AixKeyboardService.
 */
internal class DiscardCompositionRef(receiver: Any) : FunctionReferenceImpl(0, receiver, AixKeyboardService::class.java, "discardComposition", "discardComposition()Z", 0), Function0<Boolean> {
    override fun invoke(): Boolean {
        return (this.receiver as AixKeyboardService).discardComposition()
    }
}
