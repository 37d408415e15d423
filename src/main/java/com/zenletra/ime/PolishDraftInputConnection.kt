/*
 * Keeps a private editable draft that an input method edits through the standard input-connection
 * calls, and mirrors every change into Compose state. The buffer starts with the initial text and
 * the caret at its end. Each editing override lets the base class apply the edit. It then
 * publishes the buffer's text and selection as a TextFieldValue through the callback, whether or
 * not the edit succeeded.
 */
package com.zenletra.ime

import android.text.Editable
import android.text.Selection
import android.text.SpannableStringBuilder
import android.view.View
import android.view.inputmethod.BaseInputConnection
import android.view.inputmethod.ExtractedText
import android.view.inputmethod.ExtractedTextRequest
import androidx.compose.ui.text.TextRange
import androidx.compose.ui.text.input.TextFieldValue

internal class PolishDraftInputConnection(
    view: View,
    initial: String,
    private val changed: (TextFieldValue) -> Unit,
) : BaseInputConnection(view, true) {
    private val buffer = SpannableStringBuilder(initial).also {
        Selection.setSelection(it, it.length)
    }
    override fun getEditable(): Editable = buffer
    /**
     * Selection bounds read -1 when unset, so they are clamped to 0 to form a valid TextRange.
     */
    private fun publish() = changed(
        TextFieldValue(
            buffer.toString(),
            TextRange(
                Selection.getSelectionStart(buffer).coerceAtLeast(0),
                Selection.getSelectionEnd(buffer).coerceAtLeast(0),
            ),
        ),
    )
    override fun commitText(text: CharSequence?, newCursorPosition: Int): Boolean =
        super.commitText(text, newCursorPosition).also { publish() }
    override fun setComposingText(text: CharSequence?, newCursorPosition: Int): Boolean =
        super.setComposingText(text, newCursorPosition).also { publish() }
    override fun finishComposingText(): Boolean =
        super.finishComposingText().also { publish() }
    override fun setSelection(start: Int, end: Int): Boolean =
        super.setSelection(start, end).also { publish() }
    override fun deleteSurroundingText(beforeLength: Int, afterLength: Int): Boolean =
        super.deleteSurroundingText(beforeLength, afterLength).also { publish() }
    override fun deleteSurroundingTextInCodePoints(beforeLength: Int, afterLength: Int): Boolean =
        super.deleteSurroundingTextInCodePoints(beforeLength, afterLength).also { publish() }
    override fun getExtractedText(request: ExtractedTextRequest?, flags: Int): ExtractedText =
        ExtractedText().apply {
            text = buffer.toString()
            startOffset = 0
            // Partial offsets of -1 mark the extract as the full text rather than a changed range,
            // so the whole buffer is reported each time.
            partialStartOffset = -1
            partialEndOffset = -1
            selectionStart = Selection.getSelectionStart(buffer)
            selectionEnd = Selection.getSelectionEnd(buffer)
        }
}
