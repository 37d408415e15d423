package com.zenletra.ime

import kotlin.jvm.functions.Function0
import kotlin.jvm.internal.FunctionReferenceImpl

/**
 * No-argument callback that runs rephraseCurrentInput on the bound service instance.
 */
internal class RephraseCurrentInputRef(receiver: Any) : FunctionReferenceImpl(0, receiver, AixKeyboardService::class.java, "rephraseCurrentInput", "rephraseCurrentInput()V", 0), Function0<Unit> {
    override fun invoke() {
        (this.receiver as AixKeyboardService).rephraseCurrentInput()
    }
}
