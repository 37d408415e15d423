/*
 * Unit callback that forwards to rephraseCurrentInput on the bound service instance.
 */
package com.zenletra.ime

internal class RephraseCurrentInputRef(private val receiver: AixKeyboardService) : () -> Unit {
    override fun invoke() {
        receiver.rephraseCurrentInput()
    }
}
