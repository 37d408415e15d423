/*
 * Edits a Compose TextFieldValue the way a keyboard would: insert text over the selection, or
 * delete the selection or the one code point before the caret. A separate check reports whether
 * any of the before, after or selected text is non-empty.
 */
package com.zenletra.ime

import androidx.compose.ui.text.TextRange
import androidx.compose.ui.text.input.TextFieldValue

fun replacePolishDraftSelection(
    value: TextFieldValue,
    text: String,
): TextFieldValue {
    // min and max handle a reversed selection, so selection 5..2 still replaces 2..5, with the
    // caret after the new text.
    val start = value.selection.min
    val end = value.selection.max
    return TextFieldValue(
        text = value.text.replaceRange(start, end, text),
        selection = TextRange(start + text.length),
    )
}

fun deletePolishDraftSelection(value: TextFieldValue): TextFieldValue {
    if (!value.selection.collapsed) return replacePolishDraftSelection(value, "")
    val end = value.selection.start
    if (end == 0) return value
    // Steps back one code point, so a surrogate pair such as an emoji is deleted whole.
    val start = Character.offsetByCodePoints(value.text, end, -1)
    return TextFieldValue(
        text = value.text.removeRange(start, end),
        selection = TextRange(start),
    )
}

fun hasAiSendableText(
    before: CharSequence?,
    after: CharSequence?,
    selected: CharSequence?,
): Boolean = !before.isNullOrEmpty() || !after.isNullOrEmpty() || !selected.isNullOrEmpty()
