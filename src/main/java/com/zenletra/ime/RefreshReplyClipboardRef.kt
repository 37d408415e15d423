/*
 * No-argument callback that forwards to the service's refreshReplyClipboard method.
 */
package com.zenletra.ime

internal class RefreshReplyClipboardRef(
    private val receiver: AixKeyboardService,
) : () -> Unit {
    override fun invoke() {
        receiver.refreshReplyClipboard()
    }
}
