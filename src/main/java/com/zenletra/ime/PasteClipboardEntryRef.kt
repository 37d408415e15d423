/*
 * Forwards a clipboard entry to the service's paste method and returns its Boolean result.
 */
package com.zenletra.ime

internal class PasteClipboardEntryRef(
    private val receiver: AixKeyboardService,
) : (String) -> Boolean {
    override fun invoke(entry: String): Boolean {
        return receiver.pasteClipboardEntry(entry)
    }
}
