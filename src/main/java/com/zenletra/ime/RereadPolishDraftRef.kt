package com.zenletra.ime

import kotlin.jvm.functions.Function0
import kotlin.jvm.internal.FunctionReferenceImpl

/**
 * Binds rereadPolishDraft on the given service instance as a no-argument callback.
 */
internal class RereadPolishDraftRef(private val receiver: Any) : () -> Unit {
    override fun invoke() {
        (this.receiver as AixKeyboardService).rereadPolishDraft()
    }
}
