/*
 * Builds the typing-key area and picks one of five layouts, checked in order: symbol categories,
 * the numeric grid (only in a numeric editor with the grid flag set), the number page, the Chinese
 * T9 grid, and otherwise the letter rows from rows. Every key is a KeyCap, and each typed key goes
 * through one shared type lambda that forwards the value to onKey and may move the presentation
 * into an input transition. The space key doubles as hold-to-dictate through three hold callbacks
 * that share spaceOutcome and spaceVoiceHeldState. Page keys only write the open-state holders,
 * and KeyCap picks a hold, repeat or tap gesture for each press.
 */
package com.zenletra.ime

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.onClick
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * Each of the three strings has ten characters, and each is split into one-character labels,
 * giving three rows of ten keys.
 */
private val numberRows = listOf("1234567890", "-/:;()$&@\"", ".,?!'#%*+=").map { row -> row.map(Char::toString) }
/**
 * Four rows of three keys each; the numeric-grid branch adds a fourth key to every row, chosen by
 * the row's index.
 */
private val numericGridRows = listOf("123", "456", "789", ".0-").map { row -> row.map(Char::toString) }

/**
 * The typing keys under the toolbar: QWERTY letters, the T9 grid, the number page and numeric grid,
 * or the symbol categories, with shift, delete, space, enter, newline and the language and page
 * switches. Every press goes to the service through its callbacks; the shared panel state is
 * written back through the MutableState holders.
 */
@Composable
internal fun ColumnScope.KeyboardSurfacePanel(
    candidatesEligible: Boolean,
    numericMode: Boolean,
    symbolMode: Boolean,
    compactChineseT9: Boolean,
    presentationState: MutableState<KeyboardPresentationState>,
    symbolCategoryIdState: MutableState<String>,
    numericEditor: Boolean,
    enterLabel: String,
    confirmedRemainderState: MutableState<String?>,
    voiceState: VoiceUiState,
    afterVoiceState: MutableState<(() -> Unit)?>,
    pendingVoiceEditState: MutableState<VoiceEditorAction?>,
    toolbarVoiceErrorState: MutableState<String?>,
    onCancelVoice: () -> Unit,
    onKey: (String) -> Unit,
    toolbarVoiceOpenState: MutableState<Boolean>,
    numericGridState: MutableState<Boolean>,
    layoutState: MutableState<KeyboardLayout>,
    visibleCompositionCandidates: List<String>,
    onWordSuggestion: (String, Int) -> Boolean,
    activeLanguageIsChinese: Boolean,
    candidatesPending: Boolean,
    numbersOpenState: MutableState<Boolean>,
    symbolsOpenState: MutableState<Boolean>,
    composing: String,
    onDelete: () -> Boolean,
    onSpace: () -> Boolean,
    onEnter: () -> Boolean,
    onConfirmCandidate: () -> Boolean,
    keyGap: Dp,
    maxHeight: Dp,
    keyHeight: Dp,
    shellStyle: SurfaceShellStyle,
    groupLabels: List<String>,
    selectedPinyinGroupLabel: String,
    pinyinCandidateGroups: List<PinyinCandidateGroup>,
    t9Composition: Boolean,
    rows: List<List<String>>,
    inputPolicy: KeyboardInputPolicy,
    t9NextSyllables: List<String>,
    t9LockedSyllables: List<String>,
    t9LockedInputLengths: List<Int>,
    onPinyinGroupSelected: (String) -> Unit,
    chineseT9Layout: Boolean,
    upperState: MutableState<Boolean>,
    canSwitchLayout: Boolean,
    onChineseModeChange: (Boolean) -> Boolean,
    polishEditing: Boolean,
    spaceVoiceCancelledState: MutableState<Boolean>,
    spaceVoiceHeldState: MutableState<Boolean>,
    onVoice: () -> Unit,
    onStopVoice: () -> Unit,
    showNewline: Boolean,
    onNewline: () -> Boolean,
    voiceRecordingBoundsState: MutableState<Rect?>,
    onResetComposition: () -> Boolean,
) {
    // Takes the same arguments, in the same order, as deleteInput, and is handed to DeleteKey as
    // its no-argument press handler.
    val delete = DeleteInputCallback(
        composing, onDelete, candidatesEligible, voiceState, onCancelVoice, toolbarVoiceOpenState,
        presentationState, afterVoiceState, pendingVoiceEditState, toolbarVoiceErrorState,
    )
    // Takes the same arguments as insertSpaceOrConfirm, in the same order, and serves as the space
    // key's tap handler; hold presses go to the hold callbacks below.
    val space = InsertSpaceOrConfirmAction(
        composing, onSpace, candidatesEligible, confirmedRemainderState, voiceState, onCancelVoice,
        toolbarVoiceOpenState, presentationState, afterVoiceState, pendingVoiceEditState, toolbarVoiceErrorState,
    )
    // Takes the same arguments as confirmVisibleCandidateOrAction and is the press handler of
    // every EnterKey in this panel.
    val enter = ConfirmVisibleCandidateAction(
        composing, onEnter, onConfirmCandidate, candidatesEligible, voiceState, onCancelVoice,
        toolbarVoiceOpenState, presentationState, afterVoiceState, pendingVoiceEditState, toolbarVoiceErrorState,
    )
    // Takes the same arguments as resetComposition and is used only by the reset key of the T9
    // layout.
    val reset = ResetCompositionAction(
        onResetComposition, candidatesEligible, voiceState, onCancelVoice, toolbarVoiceOpenState,
        presentationState, afterVoiceState, pendingVoiceEditState, toolbarVoiceErrorState,
    )
    // Holding space dictates: on release a slide up locks it hands-free, a slide down cancels it,
    // otherwise the recording stops and its text is written.
    val lockVoice = LockVoiceRecognitionRef(LocalContext.current)
    // Remembered so that the outcome set by drag moves lasts until release. It starts at
    // RECORDING.
    val spaceOutcome = remember { mutableStateOf(VoicePressGestureOutcome.RECORDING) }
    val spaceHoldStart = {
        if (!polishEditing) {
            // Reset at every hold start so that a LOCK or CANCEL left from the previous slide does
            // not carry over. While polish editing nothing runs, the held flag stays false, and
            // later moves and ends are ignored.
            spaceOutcome.value = VoicePressGestureOutcome.RECORDING
            spaceVoiceCancelledState.value = false
            spaceVoiceHeldState.value = true
            onVoice()
        }
    }
    val spaceHoldMove = { dragDp: Float ->
        if (spaceVoiceHeldState.value) {
            // Recomputed from the latest drag on every move, so sliding back toward the key
            // changes the outcome again.
            spaceOutcome.value = voicePressGestureOutcome(dragDp)
            // Mirrors the outcome, so the cancelled flag is true exactly while the current slide
            // would cancel.
            spaceVoiceCancelledState.value = spaceOutcome.value == VoicePressGestureOutcome.CANCEL
        }
    }
    val spaceHoldEnd = { released: Boolean ->
        if (spaceVoiceHeldState.value) {
            // Cleared before dispatching, so a second end for the same hold does nothing.
            spaceVoiceHeldState.value = false
            // An end with released false counts as CANCEL whatever the slide was. With released
            // true, the last outcome picks between lock, cancel and stop.
            when (if (released) spaceOutcome.value else VoicePressGestureOutcome.CANCEL) {
                VoicePressGestureOutcome.LOCK -> lockVoice()
                VoicePressGestureOutcome.CANCEL -> onCancelVoice()
                VoicePressGestureOutcome.RECORDING -> onStopVoice()
            }
        }
    }
    // Any key that types starts a new input transition for the candidates.
    val type: (String) -> Unit = { value ->
        onKey(value)
        if (shouldTransitionOnCompositionInput(presentationState.value.topSurface)) {
            // onKey has already run by this point. The presentation moves only when
            // shouldTransitionOnCompositionInput allows it for the current top surface.
            presentationState.value = presentationState.value.onInputTransition(candidatesEligible)
        }
    }
    // All full key rows share this height.
    val rowModifier = Modifier.fillMaxWidth().height(keyHeight)
    // The same gap separates keys within a row and, where a column arrangement uses it, stacked
    // keys.
    val arrangement = Arrangement.spacedBy(keyGap)
    // The branch order matters: symbolMode wins over any numeric state, and the T9 and letter
    // layouts are reached only when neither symbol nor numeric mode holds.
    when {
        symbolMode -> {
            // An unknown category id falls back to the first category. first() throws if
            // keyboardSymbolCategories is empty.
            val category = keyboardSymbolCategories.firstOrNull { it.id == symbolCategoryIdState.value }
                ?: keyboardSymbolCategories.first()
            // The category strip is 0.8 of a key's height and scrolls sideways. Tapping an entry
            // stores its id, and the accent marks the current category.
            LazyRow(Modifier.fillMaxWidth().height(keyHeight * 0.8f), horizontalArrangement = arrangement) {
                items(keyboardSymbolCategories) { entry ->
                    KeyCap(
                        entry.label,
                        { symbolCategoryIdState.value = entry.id },
                        Modifier.testTag("symbol_category_${entry.id}"),
                        accent = entry.id == category.id,
                    )
                }
            }
            // Each row of the chosen category becomes one row of equally weighted keys, typed with
            // the "symbol:" prefix.
            category.rows.forEach { row ->
                Row(rowModifier, horizontalArrangement = arrangement) {
                    row.forEach { symbol -> KeyCap(symbol, { type("symbol:$symbol") }, Modifier.weight(1f).testTag("symbol_$symbol")) }
                }
            }
            Row(rowModifier, horizontalArrangement = arrangement) {
                // The row weights are 1.5 + 4 + 1.5. ABC closes the symbol page only by clearing
                // symbolsOpenState.
                KeyCap("ABC", { symbolsOpenState.value = false }, Modifier.weight(1.5f).testTag("key_symbols_close"), function = true)
                SpaceKey(inputPolicy, space, Modifier.weight(4f), spaceHoldStart, spaceHoldMove, spaceHoldEnd)
                DeleteKey(delete, Modifier.weight(1.5f))
            }
        }
        // Reached only when symbolMode is false and both the editor flag and the grid flag hold.
        numericEditor && numericGridState.value -> {
            numericGridRows.forEachIndexed { index, row ->
                Row(rowModifier, horizontalArrangement = arrangement) {
                    row.forEach { key -> KeyCap(key, { type("numeric:$key") }, Modifier.weight(1f).testTag("key_$key")) }
                    // Row 0 ends with delete, row 1 with the symbols key, row 2 with a comma and
                    // row 3 with enter, so the row ".0-" gets the enter key.
                    when (index) {
                        0 -> DeleteKey(delete, Modifier.weight(1f))
                        1 -> KeyCap("符", { symbolsOpenState.value = true }, Modifier.weight(1f).testTag("key_symbols"), function = true)
                        2 -> KeyCap(",", { type("numeric:,") }, Modifier.weight(1f).testTag("key_,"))
                        else -> EnterKey(enterLabel, enter, Modifier.weight(1f))
                    }
                }
            }
        }
        // Three rows of ten number and punctuation keys, then a bottom row weighted 1.5 + 1 + 3 +
        // 1.5 + 1.5.
        numericMode -> {
            numberRows.forEach { row ->
                Row(rowModifier, horizontalArrangement = arrangement) {
                    row.forEach { key -> KeyCap(key, { type("numeric:$key") }, Modifier.weight(1f).testTag("key_$key")) }
                }
            }
            Row(rowModifier, horizontalArrangement = arrangement) {
                KeyCap("ABC", { numbersOpenState.value = false }, Modifier.weight(1.5f).testTag("key_numbers_close"), function = true)
                KeyCap("符", { symbolsOpenState.value = true }, Modifier.weight(1f).testTag("key_symbols"), function = true)
                SpaceKey(inputPolicy, space, Modifier.weight(3f), spaceHoldStart, spaceHoldMove, spaceHoldEnd)
                DeleteKey(delete, Modifier.weight(1.5f))
                EnterKey(enterLabel, enter, Modifier.weight(1.5f))
            }
        }
        chineseT9Layout -> {
            // Three key heights plus two gaps, so the side columns hold three stacked keys. For
            // example, with keyHeight 44dp and keyGap 5dp the block is 142dp.
            Row(Modifier.fillMaxWidth().height(keyHeight * 3 + keyGap * 2), horizontalArrangement = arrangement) {
                Column(Modifier.weight(1f), verticalArrangement = arrangement) {
                    // Locked syllables take precedence over the next-syllable suggestions, and at
                    // most three are shown. A key is accented only when its syllable is locked.
                    val syllables = t9LockedSyllables.ifEmpty { t9NextSyllables }
                    syllables.take(3).forEach { syllable ->
                        KeyCap(
                            syllable,
                            { onPinyinGroupSelected(syllable) },
                            Modifier.fillMaxWidth().weight(1f).testTag("t9_syllable_$syllable"),
                            accent = syllable in t9LockedSyllables,
                        )
                    }
                }
                // The middle grid takes three of the five weight units. Its rows split the block
                // height equally, and each key dispatches its dispatchValue through type.
                Column(Modifier.weight(3f), verticalArrangement = arrangement) {
                    t9KeyRows.forEach { row ->
                        Row(Modifier.fillMaxWidth().weight(1f), horizontalArrangement = arrangement) {
                            row.forEach { key ->
                                KeyCap(key.label, { type(key.dispatchValue) }, Modifier.weight(1f).testTag("key_${key.dispatchValue}"))
                            }
                        }
                    }
                }
                // The right column stacks delete, reset and enter, each taking a third of the
                // block height.
                Column(Modifier.weight(1f), verticalArrangement = arrangement) {
                    DeleteKey(delete, Modifier.fillMaxWidth().weight(1f))
                    KeyCap(stringResource(R.string.ime_reset), reset, Modifier.fillMaxWidth().weight(1f).testTag("key_reset"), function = true)
                    EnterKey(enterLabel, enter, Modifier.fillMaxWidth().weight(1f))
                }
            }
            // The bottom row holds symbols, numbers, space and the language key. The last two
            // render nothing when inputPolicy disables them, and the remaining keys share their
            // weight.
            Row(rowModifier, horizontalArrangement = arrangement) {
                KeyCap("符", { symbolsOpenState.value = true }, Modifier.weight(1f).testTag("key_symbols"), function = true)
                KeyCap("123", { numbersOpenState.value = true }, Modifier.weight(1f).testTag("key_numbers"), function = true)
                SpaceKey(inputPolicy, space, Modifier.weight(3f), spaceHoldStart, spaceHoldMove, spaceHoldEnd)
                LanguageKey(inputPolicy, activeLanguageIsChinese, onChineseModeChange, Modifier.weight(1f))
            }
        }
        else -> {
            // The last row is framed by shift before the letters and delete after them, both
            // weighted 1.4.
            rows.forEachIndexed { index, row ->
                Row(rowModifier, horizontalArrangement = arrangement, verticalAlignment = Alignment.CenterVertically) {
                    if (index == rows.lastIndex) {
                        KeyCap(
                            "⇧",
                            { upperState.value = !upperState.value },
                            Modifier.weight(1.4f).testTag("key_shift"),
                            function = true,
                            accent = upperState.value,
                            icon = ImeIcon.Shift,
                        )
                    }
                    // The shown label is recomputed for each key from upperState, so all letters
                    // switch case together.
                    row.forEach { letter ->
                        val shown = if (upperState.value) letter.uppercase() else letter
                        KeyCap(
                            shown,
                            {
                                // The shown, possibly uppercased, label is typed. Shift is then
                                // cleared, making it one-shot; no lock state exists here.
                                type(shown)
                                upperState.value = false
                            },
                            Modifier.weight(1f).testTag("key_$letter"),
                        )
                    }
                    if (index == rows.lastIndex) DeleteKey(delete, Modifier.weight(1.4f))
                }
            }
            Row(rowModifier, horizontalArrangement = arrangement) {
                // The weights are 1.2 + 1 + 1 + 3.6 + 1.2 (newline, only when showNewline) + 1.6.
                KeyCap("123", { numbersOpenState.value = true }, Modifier.weight(1.2f).testTag("key_numbers"), function = true)
                KeyCap("符", { symbolsOpenState.value = true }, Modifier.weight(1f).testTag("key_symbols"), function = true)
                LanguageKey(inputPolicy, activeLanguageIsChinese, onChineseModeChange, Modifier.weight(1f))
                SpaceKey(inputPolicy, space, Modifier.weight(3.6f), spaceHoldStart, spaceHoldMove, spaceHoldEnd)
                if (showNewline) {
                    // The Boolean returned by onNewline is ignored.
                    KeyCap("换行", { onNewline() }, Modifier.weight(1.2f).testTag("key_newline"), function = true)
                }
                EnterKey(enterLabel, enter, Modifier.weight(1.6f))
            }
        }
    }
}

/**
 * Renders nothing when inputPolicy disables the toggle. The label and content description follow
 * the current mode, and a tap requests the opposite mode; the Boolean result is ignored.
 */
@Composable
private fun RowScope.LanguageKey(
    inputPolicy: KeyboardInputPolicy,
    chinese: Boolean,
    onChineseModeChange: (Boolean) -> Boolean,
    modifier: Modifier,
) {
    if (!inputPolicy.languageToggleEnabled) return
    val description = stringResource(
        if (chinese) R.string.ime_mode_pinyin_description else R.string.ime_mode_english_description,
    )
    KeyCap(
        stringResource(if (chinese) R.string.ime_mode_pinyin else R.string.ime_mode_english),
        { onChineseModeChange(!chinese) },
        modifier.testTag("key_language").semantics { contentDescription = description },
        function = true,
    )
}

@Composable
private fun SpaceKey(
    inputPolicy: KeyboardInputPolicy,
    onSpace: () -> Unit,
    modifier: Modifier,
    onHoldStart: () -> Unit,
    onHoldMove: (Float) -> Unit,
    onHoldEnd: (Boolean) -> Unit,
) {
    // With the space key disabled, both the space tap and hold-to-dictate vanish from every
    // layout.
    if (!inputPolicy.spaceKeyEnabled) return
    KeyCap(
        stringResource(R.string.ime_space), onSpace, modifier.testTag("key_space"),
        onHoldStart = onHoldStart, onHoldMove = onHoldMove, onHoldEnd = onHoldEnd,
    )
}

@Composable
private fun DeleteKey(onDelete: () -> Unit, modifier: Modifier) {
    // repeat = true with no hold start makes KeyCap use the repeating gesture.
    KeyCap("⌫", onDelete, modifier.testTag("key_delete"), function = true, icon = ImeIcon.Backspace, repeat = true)
}

@Composable
private fun EnterKey(label: String, onEnter: () -> Unit, modifier: Modifier) {
    // Draws the return icon only when the label is exactly "↵"; any other enter label is drawn as
    // text.
    KeyCap(label, onEnter, modifier.testTag("key_enter"), accent = true, icon = ImeIcon.Return.takeIf { label == "↵" })
}

/**
 * One key plate in the theme's key style, with its 3D edge and plate opacity. Delete repeats while
 * held; other keys fire on release.
 */
@Composable
internal fun KeyCap(
    label: String,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    function: Boolean = false,
    accent: Boolean = false,
    icon: ImeIcon? = null,
    repeat: Boolean = false,
    onHoldStart: (() -> Unit)? = null,
    onHoldMove: (Float) -> Unit = {},
    onHoldEnd: (Boolean) -> Unit = {},
) {
    val colors = MaterialTheme.colorScheme
    val shape = LocalKeyStyle.current.keyPlateShape()
    // A missing plate alpha means fully opaque. The value later scales the fill's own alpha, so
    // 0.9 × 0.5 gives 0.45.
    val alpha = LocalKeyPlateAlpha.current ?: 1f
    // Drives the pressed fill. Only the repeat and tap gestures receive it, so hold-capable keys
    // never show the pressed colour.
    val pressed = remember { mutableStateOf(false) }
    // These updated-state holders let the long-lived pointerInput coroutine call the latest
    // callbacks. That coroutine restarts only when repeat or the presence of a hold start changes.
    val currentClick = rememberUpdatedState(onClick)
    val currentHoldStart = rememberUpdatedState(onHoldStart)
    val currentHoldMove = rememberUpdatedState(onHoldMove)
    val currentHoldEnd = rememberUpdatedState<((Boolean) -> Unit)?>(onHoldEnd)
    // Hold positions are read in the key's own coordinates.
    val keyOrigin = remember { mutableStateOf(Offset.Zero) }
    // Handed to the repeat gesture so it can launch work beyond a single pointer event.
    val scope = rememberCoroutineScope()
    // Pressed takes priority over accent, accent over function, and function over the plain
    // surface.
    val fill = when {
        pressed.value -> colors.primaryContainer
        accent -> colors.primary
        function -> colors.surfaceVariant
        else -> colors.surface
    }
    // The onPrimary content colour is used only on an accent key that is not pressed, matching the
    // primary fill.
    val content = if (accent && !pressed.value) colors.onPrimary else colors.onSurface
    Box(
        modifier
            .fillMaxHeight()
            .then(if (LocalThreeDKeys.current) Modifier.padding(bottom = 2.dp).background(colors.outline.copy(alpha = 0.35f), shape) else Modifier)
            .clip(shape)
            .background(fill.copy(alpha = fill.alpha * alpha), shape)
            .then(if (LocalKeyStyle.current == KeyStyle.OUTLINE) Modifier.border(1.dp, colors.outline, shape) else Modifier)
            .semantics(mergeDescendants = true) {
                // The accessibility click runs the latest onClick and reports the action as
                // handled, labelled with the key's label.
                onClick(label) {
                    currentClick.value()
                    true
                }
            }
            .pointerInput(repeat, onHoldStart != null) {
                // A held key reports its vertical drag from the key's middle, in dp.
                val holdMove = mutableStateOf<((Offset) -> Unit)?>({ position -> currentHoldMove.value((position.y - size.height / 2f).toDp().value) })
                // Each new gesture re-chooses its handler. Hold-capable keys are checked first, so
                // the space key never falls to repeat or tap.
                awaitEachGesture {
                    when {
                        currentHoldStart.value != null -> keyGestures(currentClick, currentHoldStart, holdMove, keyOrigin, currentHoldEnd)
                        repeat -> keyRepeatGesture(scope, pressed, currentClick)
                        else -> keyTapGesture(pressed, currentClick)
                    }
                }
            },
        contentAlignment = Alignment.Center,
    ) {
        if (icon != null) {
            ImeIconView(icon, Modifier.size(22.dp), tint = content)
        } else {
            // Labels longer than two characters use 14sp and the rest 19sp, so "ABC" and "123" are
            // smaller than "⌫". Labels are kept to one line.
            Text(label, color = content, fontSize = if (label.length > 2) 14.sp else 19.sp, textAlign = TextAlign.Center, maxLines = 1)
        }
    }
}
