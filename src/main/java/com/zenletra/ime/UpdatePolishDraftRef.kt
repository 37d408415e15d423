/*
 * Forwards each polish draft string to the service's updatePolishDraft method.
 */
package com.zenletra.ime

internal class UpdatePolishDraftRef(
    private val receiver: AixKeyboardService,
) : (String) -> Unit {
    override fun invoke(draft: String) {
        receiver.updatePolishDraft(draft)
    }
}
