package com.zenletra.ime

import kotlin.jvm.internal.FunctionReferenceImpl

/** 绑定到 AixKeyboardService.automaticLocalInferenceAllowed 的函数引用。 */
internal class AutomaticLocalInferenceAllowedRef(private val receiver: AixKeyboardService) : (String) -> Boolean {
    /**
     * Casts the bound receiver back to the service and forwards the single String argument.
     */
    override fun invoke(p0: String): Boolean =
        (receiver as AixKeyboardService).automaticLocalInferenceAllowed(p0)
}
