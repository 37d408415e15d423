package com.zenletra.ime

/**
 * No-argument callback that runs listen on the bound service instance.
 */
internal class ListenRef(private val receiver: Any) : () -> Unit {
    override fun invoke() {
        (this.receiver as AixKeyboardService).listen()
    }
}
