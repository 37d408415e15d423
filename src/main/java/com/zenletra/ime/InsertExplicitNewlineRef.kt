package com.zenletra.ime

/**
 * Exposes insertExplicitNewline of the bound service instance as a Boolean callback.
 */
internal class InsertExplicitNewlineRef(private val receiver: AixKeyboardService) : () -> Boolean {
    override fun invoke(): Boolean {
        return receiver.insertExplicitNewline()
    }
}
