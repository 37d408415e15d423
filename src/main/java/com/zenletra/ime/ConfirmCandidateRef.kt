/*
 * Zero-argument callback that confirms the candidate on the bound service and returns its Boolean
 * result.
 */
package com.zenletra.ime

internal class ConfirmCandidateRef(private val receiver: AixKeyboardService) : () -> Boolean {
    override fun invoke(): Boolean {
        return receiver.confirmCandidateFromKey()
    }
}
