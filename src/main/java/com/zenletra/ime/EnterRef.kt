/*
 * Boolean callback that forwards to enter on the bound service instance.
 */
package com.zenletra.ime

internal class EnterRef(private val receiver: AixKeyboardService) : () -> Boolean {
    override fun invoke(): Boolean {
        return receiver.enter()
    }
}
