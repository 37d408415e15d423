/*
 * Unit callback that forwards to rereadPolishDraft on the bound service instance.
 */
package com.zenletra.ime

internal class RereadPolishDraftRef(private val receiver: AixKeyboardService) : () -> Unit {
    override fun invoke() {
        receiver.rereadPolishDraft()
    }
}
