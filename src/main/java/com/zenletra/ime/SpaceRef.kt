package com.zenletra.ime

import kotlin.jvm.functions.Function0
import kotlin.jvm.internal.FunctionReferenceImpl

/**
 * Binds space on the service; the callback returns its Boolean result.
 */
internal class SpaceRef(private val receiver: Any) : () -> Boolean {
    override fun invoke(): Boolean {
        return (this.receiver as AixKeyboardService).space()
    }
}
