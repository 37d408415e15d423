package com.zenletra.ime

import kotlin.jvm.functions.Function0
import kotlin.jvm.internal.FunctionReferenceImpl

/**
 * Key callback for confirmCandidateFromKey; passes its Boolean result straight back to the caller.
 */
internal class ConfirmCandidateRef(receiver: Any) : FunctionReferenceImpl(0, receiver, AixKeyboardService::class.java, "confirmCandidateFromKey", "confirmCandidateFromKey()Z", 0), Function0<Boolean> {
    override fun invoke(): Boolean {
        return (this.receiver as AixKeyboardService).confirmCandidateFromKey()
    }
}
