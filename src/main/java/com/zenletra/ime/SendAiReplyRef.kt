/*
 * No-argument callback that forwards to the service's sendAiReply method.
 */
package com.zenletra.ime

internal class SendAiReplyRef(
    private val receiver: AixKeyboardService,
) : () -> Unit {
    override fun invoke() {
        receiver.sendAiReply()
    }
}
