/*
 * Wraps edits to the host editor: replacing all of its text, sending soft key strokes, deleting
 * one character or a selection, and running the Enter action. Every editor call goes through
 * editorCall, which turns runtime failures and missing-method errors into null, so each step can
 * fall back to the next. Deletion first finishes composing and then reads a small window of text
 * around the cursor. It then tries a precise delete. If that fails, it re-reads the window and
 * sends a Backspace key stroke only when the text is unchanged.
 */
package com.zenletra.ime

import android.os.Build
import android.os.SystemClock
import android.view.KeyCharacterMap
import android.view.KeyEvent
import android.view.inputmethod.EditorInfo
import android.view.inputmethod.ExtractedTextRequest
import android.view.inputmethod.InputConnection

/**
 * First selects the whole text, trying an explicit range of completeLength characters before
 * selectAll, and then commits the replacement. If the commit fails, the original selection is
 * restored when both bounds are non-negative, and false is returned. Blank text is refused unless
 * allowEmpty is set.
 */
fun replaceAiEditorContents(
    text: String,
    completeLength: Int?,
    originalStart: Int,
    originalEnd: Int,
    select: (Int, Int) -> Boolean,
    selectAll: () -> Boolean,
    commit: (String) -> Boolean,
    allowEmpty: Boolean = false,
): Boolean {
    if (text.isBlank() && !allowEmpty) return false
    val selectedAll = when {
        completeLength != null -> select(0, completeLength) || selectAll()
        else -> selectAll()
    }
    if (!selectedAll) return false
    if (commit(text)) return true

    if (originalStart >= 0 && originalEnd >= 0) select(originalStart, originalEnd)
    return false
}

/**
 * Returns null for a RuntimeException, an AbstractMethodError or a NoSuchMethodError, so a failed
 * call or a method the editor does not implement becomes a fallback rather than a crash. Any other
 * Throwable is rethrown.
 */
fun <T> editorCall(call: () -> T): T? =
    runCatching(call).getOrElse { error ->
        when (error) {
            is RuntimeException, is AbstractMethodError, is NoSuchMethodError -> null
            else -> throw error
        }
    }

/**
 * The down and up events share one downTime, so the editor sees a single press. The up event is
 * still sent when the down event fails, and the stroke counts as sent if either event was
 * accepted.
 */
fun InputConnection.sendSoftKeyStroke(keyCode: Int): Boolean {
    val downTime = SystemClock.uptimeMillis()
    val pressed = sendSoftKeyStrokeAttempt(
        connection = this,
        downTime = downTime,
        keyCode = keyCode,
        flags = KeyEvent.FLAG_SOFT_KEYBOARD or KeyEvent.FLAG_KEEP_TOUCH_MODE,
        action = KeyEvent.ACTION_DOWN,
    )
    val released = sendSoftKeyStrokeAttempt(
        connection = this,
        downTime = downTime,
        keyCode = keyCode,
        flags = KeyEvent.FLAG_SOFT_KEYBOARD or KeyEvent.FLAG_KEEP_TOUCH_MODE,
        action = KeyEvent.ACTION_UP,
    )
    return pressed || released
}

private fun sendSoftKeyStrokeAttempt(
    connection: InputConnection,
    downTime: Long,
    keyCode: Int,
    flags: Int,
    action: Int,
): Boolean {
    val event = KeyEvent(
        downTime,
        SystemClock.uptimeMillis(),
        action,
        keyCode,
        0,
        0,
        KeyCharacterMap.VIRTUAL_KEYBOARD,
        0,
        flags,
    )
    // A null from editorCall, meaning the call threw, counts as not sent.
    return editorCall { connection.sendKeyEvent(event) } == true
}

/**
 * Orders a possibly reversed selection and keeps up to DeleteBeforeWindow characters before it and
 * DeleteAfterWindow characters after it. It returns null when the selection lies outside text.
 * selectionStart becomes startOffset plus the local start, so offset 10 with local start 4 gives
 * 14. It is null when startOffset is negative or the sum would overflow.
 */
private fun deletionWindow(
    text: CharSequence,
    start: Int,
    end: Int,
    startOffset: Int,
): DeletionWindow? {
    val selectionStart = minOf(start, end)
    val selectionEnd = maxOf(start, end)
    if (selectionStart < 0 || selectionEnd > text.length) return null

    return DeletionWindow(
        before = text.subSequence((selectionStart - DeleteBeforeWindow).coerceAtLeast(0), selectionStart).toString(),
        selected = text.subSequence(selectionStart, selectionEnd).toString(),
        after = text.subSequence(
            selectionEnd,
            minOf(text.length, selectionEnd + DeleteAfterWindow),
        ).toString(),
        selectionStart = startOffset.takeIf { it >= 0 && it <= Int.MAX_VALUE - selectionStart }?.plus(selectionStart),
    )
}

/**
 * On Android S and later, one getSurroundingText call is used. Its window is dropped when the
 * start is unknown, a selection was reported and nothing is selected. Older versions try the full
 * extracted text first. Within a 40 ms budget they then fall back to the selected text, then the
 * text before the cursor plus one character after it. These fallbacks always leave selectionStart
 * null.
 */
private fun InputConnection.readDeletionWindow(
    selectionReported: Boolean,
    allowLegacyContext: Boolean = true,
): DeletionWindow? =
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
        editorCall {
            getSurroundingText(
                DeleteBeforeWindow,
                DeleteAfterWindow,
                0,
            )?.let { surrounding ->
                deletionWindow(
                    text = surrounding.text,
                    start = surrounding.selectionStart,
                    end = surrounding.selectionEnd,
                    startOffset = surrounding.offset,
                )
            }
        }?.takeIf { it.selectionStart != null || !selectionReported || it.selected.isNotEmpty() }
    } else {
        // Legacy editors are only probed for a short time budget.
        val deadline = SystemClock.uptimeMillis() + 40L
        editorCall {
            getExtractedText(
                ExtractedTextRequest().apply {
                    // A partial extract, where partialStartOffset is not negative, is rejected
                    // below.
                    hintMaxChars = 32
                    hintMaxLines = 1
                },
                0,
            )?.takeIf { it.partialStartOffset < 0 }?.let { extracted ->
                deletionWindow(
                    text = extracted.text ?: return@let null,
                    start = extracted.selectionStart,
                    end = extracted.selectionEnd,
                    startOffset = extracted.startOffset,
                )
            }
        } ?: if (allowLegacyContext && canProbe(deadline)) {
            // If a selection was reported but the selected text is empty, the result is null
            // rather than cursor context.
            editorCall { getSelectedText(0)?.toString().orEmpty() }?.let { selected ->
                if (selected.isNotEmpty()) {
                    DeletionWindow(
                        before = "",
                        selected = selected,
                        after = "",
                        selectionStart = null,
                    )
                } else if (selectionReported || !canProbe(deadline)) {
                    null
                } else {
                    editorCall {
                        getTextBeforeCursor(DeleteBeforeWindow, 0)
                    }?.toString()?.let { before ->
                        if (before.isEmpty() || !canProbe(deadline)) {
                            // When nothing precedes the cursor or the budget is spent, the read of
                            // the following character is skipped and after stays empty.
                            DeletionWindow(before = before, selected = "", after = "", selectionStart = null)
                        } else {
                            val after = editorCall {
                                getTextAfterCursor(1, 0)
                            }?.toString().orEmpty()
                            DeletionWindow(before = before, selected = "", after = after, selectionStart = null)
                        }
                    }
                }
            }
        } else {
            null
        }
    }

private fun canProbe(deadline: Long): Boolean =
    SystemClock.uptimeMillis() < deadline

private fun nativeBackspace(
    allowNativeBackspace: Boolean,
    connection: InputConnection,
): Boolean =
    allowNativeBackspace && connection.sendSoftKeyStroke(KeyEvent.KEYCODE_DEL)

/**
 * A selection is deleted by committing empty text. Otherwise, the code point before the cursor is
 * deleted, together with one more character or code point when the paired-punctuation checks hold.
 * If composing could not be finished or no window is readable, it falls back to Backspace, which
 * is sent only when allowNativeBackspace is true.
 */
fun InputConnection.deleteEditorContents(
    selectionReported: Boolean,
    allowNativeBackspace: Boolean,
): Boolean {
    val composingFinished = editorCall { finishComposingText() } == true
    val deletion = readDeletionWindow(selectionReported)
        ?: return nativeBackspace(allowNativeBackspace, this)
    if (deletion.selected.isNotEmpty()) {
        if (!composingFinished) return nativeBackspace(allowNativeBackspace, this)
        return editorCall { commitText("", 1) } == true ||
            deletionWindowUnchanged(deletion, this, selectionReported) &&
            nativeBackspace(allowNativeBackspace, this)
    }

    // afterLength is 1 only when pairedPunctuationAtCursor holds. codePointLength is 2 only when
    // that check fails and pairedPunctuationForDeletion holds.
    val paired = pairedPunctuationAtCursor(deletion.before, deletion.after)
    val afterLength = if (paired) 1 else 0
    val codePointLength = if (!paired && pairedPunctuationForDeletion(deletion.before)) 2 else 1
    // This counts UTF-16 units for the character-based delete. A full surrogate pair, such as an
    // emoji, gives 2. A trailing high surrogate, a lone low surrogate or an empty before gives
    // null, so only the code-point delete is tried.
    val characterLength = if (codePointLength == 2) {
        2
    } else {
        deletion.before.lastOrNull()?.let { last ->
            when {
                last.isHighSurrogate() -> null
                !last.isLowSurrogate() -> 1
                deletion.before.length >= 2 && deletion.before[deletion.before.lastIndex - 1].isHighSurrogate() -> 2
                else -> null
            }
        }
    }

    // If deleteSurroundingText reports failure but the window has changed, false is returned
    // instead of deleting a second time.
    if (characterLength != null && composingFinished) {
        if (editorCall { deleteSurroundingText(characterLength, afterLength) } == true) return true
        if (!deletionWindowUnchanged(deletion, this, selectionReported)) return false
    }
    if (!composingFinished) return nativeBackspace(allowNativeBackspace, this)
    if (editorCall { deleteSurroundingTextInCodePoints(codePointLength, afterLength) } == true) return true
    // A changed window means the code-point delete may have applied despite its result, so
    // Backspace is not sent.
    if (!deletionWindowUnchanged(deletion, this, selectionReported)) return false
    return nativeBackspace(allowNativeBackspace, this)
}

/**
 * Confirms only when the first read had an absolute selectionStart and a fresh read, made without
 * legacy fallbacks, is equal to it. A window whose selectionStart is null never confirms.
 */
private fun deletionWindowUnchanged(
    deletion: DeletionWindow,
    connection: InputConnection,
    selectionReported: Boolean,
): Boolean =
    deletion.selectionStart != null &&
        deletion == connection.readDeletionWindow(selectionReported, allowLegacyContext = false)

/**
 * Uses customActionId when one is given, and otherwise the action bits of imeOptions. For example,
 * IME_ACTION_SEARCH with no flags runs performAction, while IME_ACTION_NONE, or any action with
 * IME_FLAG_NO_ENTER_ACTION set, runs noActionEnter.
 */
fun performKeyboardEditorAction(
    imeOptions: Int,
    customActionId: Int?,
    performAction: (Int) -> Boolean,
    noActionEnter: () -> Boolean,
): Boolean {
    val inputEditorAction = customActionId ?: (imeOptions and EditorInfo.IME_MASK_ACTION)
    val inlineAction = allowsInlineEditorAction(imeOptions) &&
        (customActionId != null ||
            (inputEditorAction != EditorInfo.IME_ACTION_NONE &&
                inputEditorAction != EditorInfo.IME_ACTION_UNSPECIFIED))
    val performed = editorCall {
        if (inlineAction) performAction(inputEditorAction) else noActionEnter()
    }
    return performed == true
}

/**
 * The infix and binds tighter than ==, so this is true when IME_FLAG_NO_ENTER_ACTION is clear.
 */
fun allowsInlineEditorAction(imeOptions: Int): Boolean =
    imeOptions and EditorInfo.IME_FLAG_NO_ENTER_ACTION == 0

/**
 * The number of characters each deletion window holds before and after the selection.
 */
private const val DeleteBeforeWindow = 4
private const val DeleteAfterWindow = 2
