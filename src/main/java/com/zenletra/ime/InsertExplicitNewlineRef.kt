package com.zenletra.ime

import kotlin.jvm.functions.Function0
import kotlin.jvm.internal.FunctionReferenceImpl

/**
 * Exposes insertExplicitNewline as a Boolean callback; the receiver must be an AixKeyboardService.
 */
internal class InsertExplicitNewlineRef(private val receiver: Any) : () -> Boolean {
    override fun invoke(): Boolean {
        return (this.receiver as AixKeyboardService).insertExplicitNewline()
    }
}
