/*
 * Unit callback that calls listen on the bound service instance.
 */
package com.zenletra.ime

internal class ListenRef(private val receiver: AixKeyboardService) : () -> Unit {
    override fun invoke() {
        receiver.listen()
    }
}
