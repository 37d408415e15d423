package com.zenletra.ime

/**
 * Boolean callback for discardComposition on the bound service instance.
 */
internal class DiscardCompositionRef(private val receiver: AixKeyboardService) : () -> Boolean {
    override fun invoke(): Boolean {
        return receiver.discardComposition()
    }
}
