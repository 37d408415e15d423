package com.zenletra.ime

import android.view.KeyEvent
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.LocalContentColor
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.selected
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.semantics.stateDescription
import androidx.compose.ui.unit.dp

/**
 * Every key placed in a layout row must have an entry here, because spec() reads this map with
 * getValue, which throws for a missing key.
 */
private val functionLabels = mapOf(
    FunctionKeyId.ESC to (R.string.ime_fn_esc to R.string.ime_fn_esc_desc),
    FunctionKeyId.TAB to (R.string.ime_fn_tab to R.string.ime_fn_tab_desc),
    FunctionKeyId.CTRL to (R.string.ime_fn_ctrl to R.string.ime_fn_ctrl_desc),
    FunctionKeyId.ALT to (R.string.ime_fn_alt to R.string.ime_fn_alt_desc),
    FunctionKeyId.OPT to (R.string.ime_fn_opt to R.string.ime_fn_opt_desc),
    FunctionKeyId.COMMAND to (R.string.ime_fn_cmd to R.string.ime_fn_cmd_desc),
    FunctionKeyId.WIN to (R.string.ime_fn_win to R.string.ime_fn_win_desc),
    FunctionKeyId.SHIFT to (R.string.ime_fn_shift to R.string.ime_fn_shift_desc),
    FunctionKeyId.HOME to (R.string.ime_fn_home to R.string.ime_fn_home_desc),
    FunctionKeyId.END to (R.string.ime_fn_end to R.string.ime_fn_end_desc),
    FunctionKeyId.PAGE_UP to (R.string.ime_fn_page_up to R.string.ime_fn_page_up_desc),
    FunctionKeyId.PAGE_DOWN to (R.string.ime_fn_page_down to R.string.ime_fn_page_down_desc),
    FunctionKeyId.FORWARD_DELETE to (R.string.ime_fn_forward_delete to R.string.ime_fn_forward_delete_desc),
    FunctionKeyId.BACKSPACE to (R.string.ime_fn_backspace to R.string.ime_fn_backspace_desc),
    FunctionKeyId.LEFT to (R.string.ime_fn_left to R.string.ime_fn_left_desc),
    FunctionKeyId.UP to (R.string.ime_fn_up to R.string.ime_fn_up_desc),
    FunctionKeyId.DOWN to (R.string.ime_fn_down to R.string.ime_fn_down_desc),
    FunctionKeyId.RIGHT to (R.string.ime_fn_right to R.string.ime_fn_right_desc),
    FunctionKeyId.ENTER to (R.string.ime_fn_enter to R.string.ime_fn_enter_desc),
    FunctionKeyId.SELECT_ALL to (R.string.ime_fn_select_all to R.string.ime_fn_select_all_desc),
    FunctionKeyId.COPY to (R.string.ime_fn_copy to R.string.ime_fn_copy_desc),
    FunctionKeyId.CUT to (R.string.ime_fn_cut to R.string.ime_fn_cut_desc),
    FunctionKeyId.PASTE to (R.string.ime_fn_paste to R.string.ime_fn_paste_desc),
    FunctionKeyId.UNDO to (R.string.ime_fn_undo to R.string.ime_fn_undo_desc),
    FunctionKeyId.REDO to (R.string.ime_fn_redo to R.string.ime_fn_redo_desc),
)

/** Edit-action keys, dispatched as editor context-menu actions. */
private val chordKeys = listOf(
    FunctionKeyId.SELECT_ALL,
    FunctionKeyId.COPY,
    FunctionKeyId.CUT,
    FunctionKeyId.PASTE,
    FunctionKeyId.UNDO,
    FunctionKeyId.REDO,
)

/** Action icons for the edit keys; keys not listed keep their text label. */
internal val FunctionKeyId.editIcon: ImeIcon?
    get() = when (this) {
        FunctionKeyId.SELECT_ALL -> ImeIcon.SelectAll
        FunctionKeyId.COPY -> ImeIcon.Copy
        FunctionKeyId.CUT -> ImeIcon.Cut
        FunctionKeyId.PASTE -> ImeIcon.Clipboard
        FunctionKeyId.UNDO -> ImeIcon.Undo
        FunctionKeyId.REDO -> ImeIcon.Redo
        else -> null
    }

/** Glyphs for the bare navigation/edit keys. Keys not listed keep their plain text label. */
internal val FunctionKeyId.keyIcon: ImeIcon?
    get() = when (this) {
        FunctionKeyId.UP -> ImeIcon.ChevronUp
        FunctionKeyId.DOWN -> ImeIcon.ChevronDown
        FunctionKeyId.LEFT -> ImeIcon.ChevronLeft
        FunctionKeyId.RIGHT -> ImeIcon.ChevronRight
        FunctionKeyId.ENTER -> ImeIcon.Return
        FunctionKeyId.BACKSPACE -> ImeIcon.Backspace
        FunctionKeyId.FORWARD_DELETE -> ImeIcon.ForwardDelete
        else -> null
    }

/**
 * Builds the display spec from the label and description string pair for the key. It throws if the
 * key is absent from functionLabels.
 */
private fun spec(id: FunctionKeyId): FunctionKeySpec {
    val (labelRes, descRes) = functionLabels.getValue(id)
    return FunctionKeySpec(id, labelRes, descRes)
}

/** Modifier row of the function layer, then the edit-action row. */
internal fun functionKeyboardTopRows(): List<List<FunctionKeySpec>> = listOf(
    listOf(
        FunctionKeyId.CTRL,
        FunctionKeyId.ALT,
        FunctionKeyId.SHIFT,
        FunctionKeyId.WIN,
        FunctionKeyId.OPT,
        FunctionKeyId.COMMAND,
    ).map(::spec),
    chordKeys.map(::spec),
)

/** Esc/Tab and delete keys flanking the arrow cross. */
internal fun functionKeyboardSideRows(): List<List<FunctionKeySpec>> = listOf(
    listOf(FunctionKeyId.ESC, FunctionKeyId.TAB).map(::spec),
    listOf(FunctionKeyId.FORWARD_DELETE, FunctionKeyId.BACKSPACE).map(::spec),
)

/** Arrow cross with Enter between Left/Right and Home/End/Page keys at the corners. */
internal fun functionArrowCross(): List<List<FunctionKeySpec>> = listOf(
    listOf(FunctionKeyId.HOME, FunctionKeyId.UP, FunctionKeyId.PAGE_UP).map(::spec),
    listOf(FunctionKeyId.LEFT, FunctionKeyId.ENTER, FunctionKeyId.RIGHT).map(::spec),
    listOf(FunctionKeyId.END, FunctionKeyId.DOWN, FunctionKeyId.PAGE_DOWN).map(::spec),
)

/** Android KEYCODE for a navigation/edit key; 0 for keys not dispatched as events. */
internal fun functionKeyCode(id: FunctionKeyId): Int = when (id) {
    // These are Android KeyEvent key codes. The 0 returned below must never be sent as a key
    // event, since it matches no key.
    FunctionKeyId.UP -> KeyEvent.KEYCODE_DPAD_UP
    FunctionKeyId.DOWN -> KeyEvent.KEYCODE_DPAD_DOWN
    FunctionKeyId.LEFT -> KeyEvent.KEYCODE_DPAD_LEFT
    FunctionKeyId.RIGHT -> KeyEvent.KEYCODE_DPAD_RIGHT
    FunctionKeyId.ENTER -> KeyEvent.KEYCODE_ENTER
    FunctionKeyId.BACKSPACE -> KeyEvent.KEYCODE_DEL
    FunctionKeyId.FORWARD_DELETE -> KeyEvent.KEYCODE_FORWARD_DEL
    FunctionKeyId.ESC -> KeyEvent.KEYCODE_ESCAPE
    FunctionKeyId.TAB -> KeyEvent.KEYCODE_TAB
    FunctionKeyId.HOME -> KeyEvent.KEYCODE_MOVE_HOME
    FunctionKeyId.END -> KeyEvent.KEYCODE_MOVE_END
    FunctionKeyId.PAGE_UP -> KeyEvent.KEYCODE_PAGE_UP
    FunctionKeyId.PAGE_DOWN -> KeyEvent.KEYCODE_PAGE_DOWN
    // Edit actions and modifiers have no key code.
    FunctionKeyId.SELECT_ALL,
    FunctionKeyId.COPY,
    FunctionKeyId.CUT,
    FunctionKeyId.PASTE,
    FunctionKeyId.UNDO,
    FunctionKeyId.REDO,
    FunctionKeyId.CTRL,
    FunctionKeyId.ALT,
    FunctionKeyId.OPT,
    FunctionKeyId.COMMAND,
    FunctionKeyId.WIN,
    FunctionKeyId.SHIFT,
        -> 0
}

/**
 * Only these six keys toggle state. A null result sends the key on to the edit-action or key-event
 * paths.
 */
private fun modifierOf(id: FunctionKeyId): FunctionModifier? = when (id) {
    FunctionKeyId.CTRL -> FunctionModifier.CTRL
    FunctionKeyId.ALT -> FunctionModifier.ALT
    FunctionKeyId.OPT -> FunctionModifier.OPT
    FunctionKeyId.COMMAND -> FunctionModifier.COMMAND
    FunctionKeyId.WIN -> FunctionModifier.WIN
    FunctionKeyId.SHIFT -> FunctionModifier.SHIFT
    else -> null
}

/**
 * A non-null result means the key dispatches as an editor context-menu action rather than a key
 * event.
 */
private fun editorActionId(id: FunctionKeyId): Int? = when (id) {
    FunctionKeyId.SELECT_ALL -> android.R.id.selectAll
    FunctionKeyId.COPY -> android.R.id.copy
    FunctionKeyId.CUT -> android.R.id.cut
    FunctionKeyId.PASTE -> android.R.id.paste
    FunctionKeyId.UNDO -> android.R.id.undo
    FunctionKeyId.REDO -> android.R.id.redo
    else -> null
}

/**
 * Resolve one function-key press into its new modifier state and the dispatch
 * to perform, or none (modifier toggles dispatch nothing).
 *
 * Modifier keys toggle their modifier; any other key clears the one-shot
 * modifiers after resolving.
 */
internal fun resolveFunctionKey(id: FunctionKeyId, modifiers: FunctionModifiers): Pair<FunctionModifiers, FunctionDispatch?> {
    // Toggling leaves the other modifiers armed, so modifiers stack: Ctrl, then Shift, then Left
    // reaches the arrow with both set.
    modifierOf(id)?.let { return modifiers.toggle(it) to null }

    // Edit actions ignore armed modifiers but still clear the one-shot ones.
    editorActionId(id)?.let {
        return modifiers.clearOneShot() to FunctionDispatch.EditorAction(it)
    }

    val metaState = modifiers.metaState()
    // Shift alone does not count: it selects while moving instead.
    val hasModifier = modifiers.ctrl || modifiers.alt || modifiers.opt || modifiers.command || modifiers.win
    // This when covers every FunctionKeyId, so adding a key forces a decision here.
    val dispatch = when (id) {
        // These keys have no text-side handling, so they always go out as key events with the
        // current meta state.
        FunctionKeyId.ESC,
        FunctionKeyId.PAGE_UP,
        FunctionKeyId.PAGE_DOWN,
            -> FunctionDispatch.KeyEvent(functionKeyCode(id), metaState)

        // Bare Home/End, with or without Shift, move the caret, and Shift extends the selection.
        // Any other modifier sends the key event instead.
        FunctionKeyId.HOME,
        FunctionKeyId.END,
            -> if (hasModifier) {
            FunctionDispatch.KeyEvent(functionKeyCode(id), metaState)
        } else {
            FunctionDispatch.Move(id, modifiers.shift)
        }

        FunctionKeyId.ENTER,
            -> when {
            // A non-Shift modifier wins over Shift, so Ctrl+Shift+Enter is a key event, not a
            // newline.
            hasModifier -> FunctionDispatch.KeyEvent(functionKeyCode(id), metaState)
            // Shift+Enter inserts a newline
            modifiers.shift -> FunctionDispatch.Newline
            else -> FunctionDispatch.Enter
        }

        FunctionKeyId.BACKSPACE,
            -> if (hasModifier) {
            FunctionDispatch.KeyEvent(functionKeyCode(id), metaState)
        } else {
            FunctionDispatch.Backspace
        }

        FunctionKeyId.FORWARD_DELETE,
            -> if (hasModifier) {
            FunctionDispatch.KeyEvent(functionKeyCode(id), metaState)
        } else {
            FunctionDispatch.ForwardDelete
        }

        // Shift+Tab counts as a modified Tab here, so it goes out as a key event rather than
        // inserting a tab.
        FunctionKeyId.TAB,
            -> if (!hasModifier && !modifiers.shift) {
            // a bare Tab inserts a tab character
            FunctionDispatch.Insert("\t")
        } else {
            FunctionDispatch.KeyEvent(functionKeyCode(id), metaState)
        }

        FunctionKeyId.LEFT,
        FunctionKeyId.RIGHT,
        FunctionKeyId.UP,
        FunctionKeyId.DOWN,
            -> if (hasModifier) {
            FunctionDispatch.KeyEvent(functionKeyCode(id), metaState)
        } else {
            FunctionDispatch.Move(id, modifiers.shift)
        }

        // Already handled above.
        FunctionKeyId.SELECT_ALL,
        FunctionKeyId.COPY,
        FunctionKeyId.CUT,
        FunctionKeyId.PASTE,
        FunctionKeyId.UNDO,
        FunctionKeyId.REDO,
        FunctionKeyId.CTRL,
        FunctionKeyId.ALT,
        FunctionKeyId.OPT,
        FunctionKeyId.COMMAND,
        FunctionKeyId.WIN,
        FunctionKeyId.SHIFT,
            -> return modifiers to null
    }
    // Any key that dispatches clears the one-shot modifiers. Only modifier toggles keep them.
    return modifiers.clearOneShot() to dispatch
}

/**
 * Translate a letter pressed while function-layer modifiers are armed into an
 * action, or none when no modifier is armed.
 *
 * Ctrl or Command alone with A/C/V/X/Y/Z route to
 * selectAll/copy/paste/cut/redo/undo; Shift alone inserts the upper-case
 * letter; any other combination dispatches the letter's key event carrying
 * the meta state.
 */
internal fun resolveFunctionLetter(letter: Char, modifiers: FunctionModifiers): Pair<FunctionModifiers, FunctionDispatch?> {
    // Only ASCII letters are accepted, so the key-code arithmetic below stays within
    // KEYCODE_A..KEYCODE_Z.
    if (letter !in 'a'..'z' && letter !in 'A'..'Z') {
        return modifiers to null
    }
    val metaState = modifiers.metaState()
    // A zero meta state is taken to mean nothing is armed. Modifiers come back unchanged and the
    // caller gets no dispatch.
    if (metaState == 0) {
        return modifiers to null
    }
    // Case is folded for both the action lookup and the key code. 'c' and 'C' both give KEYCODE_A
    // + 2, which relies on the A..Z codes being consecutive.
    val lower = letter.lowercaseChar()

    // Only exactly one of Ctrl/Command, with no other non-Shift modifier,
    // acts as an editing shortcut.
    val commonChord = (modifiers.ctrl != modifiers.command) &&
        !modifiers.alt && !modifiers.opt && !modifiers.win
    // Ctrl and Command together fail the inequality check, so Ctrl+Command+C sends the raw key
    // event. Ctrl+Y maps to redo, but Command+Y does not.
    val action = if (commonChord) {
        when {
            // Z is checked before the Shift rule so that Shift+Z becomes redo. Shift with any
            // other letter gets no action.
            lower == 'z' -> if (modifiers.shift) FunctionKeyId.REDO else FunctionKeyId.UNDO
            modifiers.shift -> null
            else -> when (lower) {
                'a' -> FunctionKeyId.SELECT_ALL
                'c' -> FunctionKeyId.COPY
                'x' -> FunctionKeyId.CUT
                'v' -> FunctionKeyId.PASTE
                'y' -> if (modifiers.ctrl) FunctionKeyId.REDO else null
                else -> null
            }
        }
    } else {
        null
    }
    // Key event for the letter with the held modifiers as meta state.
    val keyEvent = FunctionDispatch.KeyEvent(lower.code - 'a'.code + KeyEvent.KEYCODE_A, metaState)

    val dispatch = action?.let {
        // Every action chosen above is one of the six keys editorActionId maps, so this check
        // holds while both lists agree.
        val actionId = checkNotNull(editorActionId(it))
        FunctionDispatch.EditorAction(actionId, keyEvent)
    } ?: run {
        // Only Shift alone inserts the literal letter.
        if (modifiers == FunctionModifiers(shift = true)) {
            // Lowercasing first and then uppercasing makes 'a' and 'A' both insert "A".
            FunctionDispatch.Insert(lower.uppercaseChar().toString())
        } else {
            keyEvent
        }
    }
    // One-shot modifiers clear after every letter that reaches this point, whether it was inserted
    // or dispatched.
    return modifiers.clearOneShot() to dispatch
}

/**
 * Selection after a navigation key, computed from the text before and after
 * the caret, or null when it cannot be determined.
 *
 * [selectionStart]/[selectionEnd] are the selection offsets and
 * [beforeTruncated]/[afterTruncated] say whether each chunk of surrounding
 * text was cut off.
 */
internal fun functionSelection(
    before: String,
    after: String,
    beforeTruncated: Boolean,
    afterTruncated: Boolean,
    selectionStart: Int,
    selectionEnd: Int,
    key: FunctionKeyId,
    extend: Boolean,
): Pair<Int, Int>? {
    // A negative offset means the selection is unknown, so no new selection can be computed.
    if (selectionStart < 0 || selectionEnd < 0) {
        return null
    }
    // Without extending, Left/Right collapse a selection to its edge.
    if (!extend && selectionStart != selectionEnd) {
        val min = minOf(selectionStart, selectionEnd)
        val max = maxOf(selectionStart, selectionEnd)
        // With a selection and no extend, only Left/Right have a defined result. Other keys return
        // null.
        return when (key) {
            FunctionKeyId.LEFT -> min to min
            FunctionKeyId.RIGHT -> max to max
            else -> null
        }
    }
    val delta = when (key) {
        FunctionKeyId.HOME -> lineEdgeDelta(before, beforeTruncated, atEnd = false)
        FunctionKeyId.END -> lineEdgeDelta(after, afterTruncated, atEnd = true)
        FunctionKeyId.UP -> lineColumnDelta(before, after, beforeTruncated, afterTruncated, forward = false)
        FunctionKeyId.DOWN -> lineColumnDelta(before, after, beforeTruncated, afterTruncated, forward = true)
        FunctionKeyId.LEFT -> horizontalDelta(before, after, -1)
        FunctionKeyId.RIGHT -> horizontalDelta(before, after, 1)
        else -> null
    } ?: return null
    // selectionEnd is the moving end and selectionStart is the anchor. With (2,5), extend and
    // Right, the result is (2,6).
    val caret = selectionEnd + delta
    if (caret < 0) {
        return null
    }
    return (if (extend) selectionStart else caret) to caret
}

/** Caret delta for one horizontal key: walks code points, so surrogate pairs are one step. */
private fun horizontalDelta(before: String, after: String, direction: Int): Int? {
    if (direction < 0) {
        if (before.isEmpty()) {
            return null
        }
        // Steps are clamped to the code points available. With before = "a😀" (length 3), Left
        // gives offset 1 and a delta of -2.
        val steps = minOf(-direction, before.codePointCount(0, before.length))
        val caret = before.offsetByCodePoints(before.length, -steps)
        return -(before.length - caret)
    }
    if (after.isEmpty()) {
        return null
    }
    val steps = minOf(direction, after.codePointCount(0, after.length))
    // With after = "😀b", Right returns 2, skipping the whole surrogate pair.
    return after.offsetByCodePoints(0, steps)
}

/** Caret delta for Home/End from the text on that side of the caret. */
private fun lineEdgeDelta(adjacent: String, adjacentTruncated: Boolean, atEnd: Boolean): Int? {
    // Home looks for the last newline before the caret, and End looks for the first one after it.
    val newline = if (atEnd) adjacent.indexOf('\n') else adjacent.lastIndexOf('\n')
    if (newline >= 0) {
        // With before = "ab\ncd", Home gives -(5 - 2 - 1) = -2. With after = "xy\nz", End gives 2.
        return if (atEnd) newline else -(adjacent.length - newline - 1)
    }
    // When the text was cut off without a newline, the line edge lies beyond the known text.
    if (adjacentTruncated) {
        return null
    }
    // No newline and nothing cut off: the line edge is the text's edge.
    return if (atEnd) adjacent.length else -adjacent.length
}

/**
 * Caret delta for Up/Down: keeps the current column (in UTF-16 units),
 * clamped to the target line's length. Null when the target line is missing
 * or may have been cut off.
 */
private fun lineColumnDelta(
    before: String,
    after: String,
    beforeTruncated: Boolean,
    afterTruncated: Boolean,
    forward: Boolean,
): Int? {
    val lastNewline = before.lastIndexOf('\n')
    // The column is counted in UTF-16 units from the line start. With before = "ab\ncde",
    // lastNewline is 2 and the column is 3.
    val column = before.length - (lastNewline + 1)
    if (!forward) {
        // The previous line must end inside `before`; without a second newline
        // its start is only known when `before` was not truncated.
        if (lastNewline < 0) {
            return null
        }
        val previousNewline = before.substring(0, lastNewline).lastIndexOf('\n')
        if (previousNewline < 0 && beforeTruncated) {
            return null
        }
        val rowStart = previousNewline + 1
        // With before = "hello\nab", the column is 2 and rowStart is 0, so the delta is 0 + min(2,
        // 5) - 8 = -6, landing at column 2 of "hello".
        return rowStart + minOf(column, lastNewline - rowStart) - before.length
    }
    val nextNewline = after.indexOf('\n')
    if (nextNewline < 0) {
        return null
    }
    val rowStart = nextNewline + 1
    val nextEnd = after.substring(rowStart).indexOf('\n')
    // With after = "xy\nabc\n", rowStart is 3 and rowLength is 3. Column 1 gives a delta of 4.
    val rowLength = if (nextEnd < 0) after.length - rowStart else nextEnd
    // An unseen line end only matters when the column reaches past the visible part. Otherwise the
    // visible prefix already holds the target.
    if (nextEnd < 0 && afterTruncated && /* the line's own end is unseen */ column > rowLength) {
        return null
    }
    return rowStart + minOf(column, rowLength)
}

/** Letter rows of the layer's letter page, where armed modifiers turn letters into chords. */
private val functionLetterRows = listOf("qwertyuiop", "asdfghjkl", "zxcvbnm")

/**
 * The function layer: modifier and edit-action rows over Esc/Tab, the arrow cross and the delete
 * keys, or over a letter page. Each tap is resolved against the armed modifiers and the resulting
 * dispatch goes to onAction; a letter with nothing armed is inserted as typed.
 */
@Composable
internal fun FunctionKeyboard(onAction: (FunctionDispatch) -> Unit) {
    var modifiers by remember { mutableStateOf(FunctionModifiers()) }
    var letters by remember { mutableStateOf(false) }
    val press: (FunctionKeyId) -> Unit = { id ->
        val (next, dispatch) = resolveFunctionKey(id, modifiers)
        modifiers = next
        if (dispatch != null) onAction(dispatch)
    }
    val pageToggle = @Composable { modifier: Modifier ->
        FunctionKeyPlate(
            "fn_page",
            stringResource(if (letters) R.string.ime_fn_controls_desc else R.string.ime_fn_letters_desc),
            modifier,
            onClick = { letters = !letters },
        ) { Text(stringResource(if (letters) R.string.ime_fn_controls else R.string.ime_fn_letters)) }
    }
    val topRows = functionKeyboardTopRows()
    Column(Modifier.fillMaxSize().padding(4.dp), verticalArrangement = Arrangement.spacedBy(4.dp)) {
        FunctionKeyRow(topRows[0], modifiers, press, Modifier.weight(1f))
        if (letters) {
            functionLetterRows.forEach { row ->
                Row(Modifier.fillMaxWidth().weight(1f), horizontalArrangement = Arrangement.spacedBy(4.dp)) {
                    row.forEach { c ->
                        val shown = if (modifiers.shift) c.uppercaseChar() else c
                        FunctionKeyPlate("fn_letter_$c", shown.toString(), Modifier.weight(1f), onClick = {
                            val (next, dispatch) = resolveFunctionLetter(c, modifiers)
                            modifiers = next
                            onAction(dispatch ?: FunctionDispatch.Insert(c.toString()))
                        }) { Text(shown.toString()) }
                    }
                }
            }
            Row(Modifier.fillMaxWidth().weight(1f), horizontalArrangement = Arrangement.spacedBy(4.dp)) {
                pageToggle(Modifier.weight(1.5f))
                FunctionKey(spec(FunctionKeyId.BACKSPACE), modifiers, press, Modifier.weight(1f))
                FunctionKey(spec(FunctionKeyId.ENTER), modifiers, press, Modifier.weight(1.5f))
            }
        } else {
            FunctionKeyRow(topRows[1], modifiers, press, Modifier.weight(1f))
            val (leftKeys, rightKeys) = functionKeyboardSideRows()
            Row(Modifier.fillMaxWidth().weight(3f), horizontalArrangement = Arrangement.spacedBy(4.dp)) {
                Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(4.dp)) {
                    leftKeys.forEach { FunctionKey(it, modifiers, press, Modifier.fillMaxWidth().weight(1f)) }
                    pageToggle(Modifier.fillMaxWidth().weight(1f))
                }
                Column(Modifier.weight(3f), verticalArrangement = Arrangement.spacedBy(4.dp)) {
                    functionArrowCross().forEach { FunctionKeyRow(it, modifiers, press, Modifier.weight(1f)) }
                }
                Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(4.dp)) {
                    rightKeys.forEach { FunctionKey(it, modifiers, press, Modifier.fillMaxWidth().weight(1f)) }
                }
            }
        }
    }
}

@Composable
private fun FunctionKeyRow(
    keys: List<FunctionKeySpec>,
    modifiers: FunctionModifiers,
    onPress: (FunctionKeyId) -> Unit,
    modifier: Modifier,
) {
    Row(modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(4.dp)) {
        keys.forEach { FunctionKey(it, modifiers, onPress, Modifier.weight(1f)) }
    }
}

/** One key of the layer; a modifier key shows whether it is armed and whether it is latched. */
@Composable
private fun FunctionKey(
    key: FunctionKeySpec,
    modifiers: FunctionModifiers,
    onPress: (FunctionKeyId) -> Unit,
    modifier: Modifier,
) {
    val functionModifier = modifierOf(key.id)
    FunctionKeyPlate(
        "fn_" + key.id.name.lowercase(),
        stringResource(key.descriptionRes),
        modifier,
        active = functionModifier != null && modifiers.isOn(functionModifier),
        state = if (functionModifier in modifiers.latched) stringResource(R.string.ime_fn_latched) else null,
        onClick = { onPress(key.id) },
    ) {
        val icon = key.id.editIcon ?: key.id.keyIcon
        if (icon != null) {
            ImeIconView(icon, tint = LocalContentColor.current)
        } else {
            Text(stringResource(key.labelRes), maxLines = 1)
        }
    }
}

@Composable
private fun FunctionKeyPlate(
    tag: String,
    description: String,
    modifier: Modifier,
    active: Boolean = false,
    state: String? = null,
    onClick: () -> Unit,
    content: @Composable () -> Unit,
) {
    val scheme = MaterialTheme.colorScheme
    Surface(
        onClick = onClick,
        modifier = modifier
            .fillMaxHeight()
            .semantics {
                contentDescription = description
                if (active) selected = true
                if (state != null) stateDescription = state
            }
            .testTag(tag),
        shape = LocalKeyStyle.current.keyPlateShape(),
        color = (if (active) scheme.primaryContainer else scheme.surface).copy(alpha = LocalKeyPlateAlpha.current ?: 1f),
        contentColor = if (active) scheme.onPrimaryContainer else scheme.onSurface,
    ) {
        Box(contentAlignment = Alignment.Center) { content() }
    }
}
