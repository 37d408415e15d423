package com.zenletra.ime

import kotlin.jvm.functions.Function0
import kotlin.jvm.internal.FunctionReferenceImpl

/**
 * No-argument callback that runs listen on the bound service instance.
 */
internal class ListenRef(receiver: Any) : FunctionReferenceImpl(0, receiver, AixKeyboardService::class.java, "listen", "listen()V", 0), Function0<Unit> {
    override fun invoke() {
        (this.receiver as AixKeyboardService).listen()
    }
}
