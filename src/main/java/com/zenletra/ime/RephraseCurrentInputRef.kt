package com.zenletra.ime

import kotlin.jvm.functions.Function0
import kotlin.jvm.internal.FunctionReferenceImpl

/**
 * No-argument callback that runs rephraseCurrentInput on the bound service instance.
 */
internal class RephraseCurrentInputRef(private val receiver: Any) : () -> Unit {
    override fun invoke() {
        (this.receiver as AixKeyboardService).rephraseCurrentInput()
    }
}
