package com.zenletra.ime

import kotlin.jvm.functions.Function0
import kotlin.jvm.internal.FunctionReferenceImpl

/**
 * Boolean callback forwarding to enter on the bound service instance.
 */
internal class EnterRef(receiver: Any) : FunctionReferenceImpl(0, receiver, AixKeyboardService::class.java, "enter", "enter()Z", 0), Function0<Boolean> {
    override fun invoke(): Boolean {
        return (this.receiver as AixKeyboardService).enter()
    }
}
