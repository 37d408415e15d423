package com.zenletra.ime

/** 绑定到 AixKeyboardService.automaticLocalInferenceAllowed 的函数引用。 */
internal class AutomaticLocalInferenceAllowedRef(private val receiver: AixKeyboardService) : (String) -> Boolean {
    /**
     * Forwards the single String argument to the bound service.
     */
    override fun invoke(text: String): Boolean =
        receiver.automaticLocalInferenceAllowed(text)
}
