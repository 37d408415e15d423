package com.zenletra.ime

import kotlin.jvm.functions.Function0
import kotlin.jvm.internal.FunctionReferenceImpl

/**
 * Boolean callback for discardComposition; the cast fails unless the receiver is an
 * AixKeyboardService.
 */
internal class DiscardCompositionRef(private val receiver: Any) : () -> Boolean {
    override fun invoke(): Boolean {
        return (this.receiver as AixKeyboardService).discardComposition()
    }
}
