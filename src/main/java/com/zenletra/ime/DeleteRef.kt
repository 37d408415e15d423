package com.zenletra.ime

import kotlin.jvm.functions.Function0
import kotlin.jvm.internal.FunctionReferenceImpl

/**
 * Boolean callback forwarding to delete on the bound service instance.
 */
internal class DeleteRef(private val receiver: Any) : () -> Boolean {
    override fun invoke(): Boolean {
        return (this.receiver as AixKeyboardService).delete()
    }
}
