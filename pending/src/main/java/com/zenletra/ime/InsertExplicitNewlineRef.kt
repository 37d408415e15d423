package com.zenletra.ime

import kotlin.jvm.functions.Function0
import kotlin.jvm.internal.FunctionReferenceImpl

/**
 * Exposes insertExplicitNewline as a Boolean callback; the receiver must be an AixKeyboardService.
 */
internal class InsertExplicitNewlineRef(receiver: Any) : FunctionReferenceImpl(0, receiver, AixKeyboardService::class.java, "insertExplicitNewline", "insertExplicitNewline()Z", 0), Function0<Boolean> {
    override fun invoke(): Boolean {
        return (this.receiver as AixKeyboardService).insertExplicitNewline()
    }
}
