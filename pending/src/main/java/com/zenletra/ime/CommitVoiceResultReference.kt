package com.zenletra.ime

import kotlin.jvm.internal.FunctionReferenceImpl

/** 绑定到 AixKeyboardService.automaticLocalInferenceAllowed 的函数引用。 */
internal class CommitVoiceResultReference(service: AixKeyboardService) : FunctionReferenceImpl(
    1,
    service,
    AixKeyboardService::class.java,
    "automaticLocalInferenceAllowed",
    "automaticLocalInferenceAllowed(Ljava/lang/String;)Z",
    0
), (String) -> Boolean {
    /**
     * Casts the bound receiver back to the service and forwards the single String argument.
     */
    override fun invoke(p0: String): Boolean =
        (receiver as AixKeyboardService).automaticLocalInferenceAllowed(p0)
}
