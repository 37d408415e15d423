/*
 * Forwards each reply panel visibility change to the service's onReplyPanelVisible handler.
 */
package com.zenletra.ime

internal class ReplyPanelVisibleRef(
    private val receiver: AixKeyboardService,
) : (Boolean) -> Unit {
    override fun invoke(visible: Boolean) {
        receiver.onReplyPanelVisible(visible)
    }
}
