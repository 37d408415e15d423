package com.zenletra.ime

import kotlin.jvm.functions.Function0
import kotlin.jvm.internal.FunctionReferenceImpl

/**
 * Key callback for confirmCandidateFromKey; passes its Boolean result straight back to the caller.
 */
internal class ConfirmCandidateRef(private val receiver: Any) : () -> Boolean {
    override fun invoke(): Boolean {
        return (this.receiver as AixKeyboardService).confirmCandidateFromKey()
    }
}
