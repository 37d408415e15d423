/*
 * Boolean callback that forwards to space on the bound service instance.
 */
package com.zenletra.ime

internal class SpaceRef(private val receiver: AixKeyboardService) : () -> Boolean {
    override fun invoke(): Boolean {
        return receiver.space()
    }
}
