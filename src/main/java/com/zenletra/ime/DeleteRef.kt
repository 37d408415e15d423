/*
 * Boolean callback that forwards to delete on the bound service instance.
 */
package com.zenletra.ime

internal class DeleteRef(private val receiver: AixKeyboardService) : () -> Boolean {
    override fun invoke(): Boolean {
        return receiver.delete()
    }
}
