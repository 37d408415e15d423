/*
 * No-argument callback that forwards to the service's clearAiReplyAndEditor method.
 */
package com.zenletra.ime

internal class ClearAiReplyAndEditorRef(
    private val receiver: AixKeyboardService,
) : () -> Unit {
    override fun invoke() {
        receiver.clearAiReplyAndEditor()
    }
}
