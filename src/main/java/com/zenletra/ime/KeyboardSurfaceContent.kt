/*
 * Renders the input method's keyboard surface as one bottom-aligned column. KeyboardSurfaceContent
 * takes every value and callback at construction and is invoked as a composable; it reads shared
 * MutableState holders (presentation, toolbarVoiceOpen, afterVoice, pendingVoiceEdit,
 * toolbarVoiceError, spaceVoiceHeld and others) while composing, and its click lambdas write those
 * same holders, so each write triggers recomposition that picks the next layout.
 * presentation.value.topSurface and toolbarVoiceOpen decide which regions appear, from top to
 * bottom: the toolbar, the dictation panel, a top-surface panel, and a bottom area holding the AI
 * reply keyboard or the typing keys. KeyboardTypingArea sizes the typing keys from the space it is
 * given and passes everything on to KeyboardSurfacePanel.
 */
package com.zenletra.ime

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.unit.dp
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.wrapContentHeight
import androidx.compose.material3.ColorScheme
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.State
import androidx.compose.runtime.key
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.semantics.stateDescription
import com.zenletra.core.AiTask
import com.zenletra.core.OpenerCategory

/**
 * Wraps the key rows in a rounded shell and sizes them from the space the parent allows. Most
 * parameters pass unchanged to KeyboardSurfacePanel. The state holders are passed as holders
 * rather than values, so the panel's key handlers can write presentation, layout, upper-case and
 * voice flags directly.
 */
@Composable
private fun KeyboardTypingArea(
    candidatesEligible: Boolean,
    numericMode: Boolean,
    symbolMode: Boolean,
    compactChineseT9: Boolean,
    hasVisualBackdrop: Boolean,
    keyboardArea: KeyboardSurfaceArea,
    presentationState: MutableState<KeyboardPresentationState>,
    symbolCategoryIdState: MutableState<String>,
    numericEditor: Boolean,
    enterLabel: String,
    confirmedRemainderState: MutableState<String?>,
    toolbarVoiceOpenState: MutableState<Boolean>,
    voiceState: VoiceUiState,
    afterVoiceState: MutableState<(() -> Unit)?>,
    pendingVoiceEditState: MutableState<VoiceEditorAction?>,
    toolbarVoiceErrorState: MutableState<String?>,
    onCancelVoice: () -> Unit,
    onKey: (String) -> Unit,
    numericGridState: MutableState<Boolean>,
    numbersOpenState: MutableState<Boolean>,
    symbolsOpenState: MutableState<Boolean>,
    composing: String,
    onDelete: () -> Boolean,
    onSpace: () -> Boolean,
    onEnter: () -> Boolean,
    onConfirmCandidate: () -> Boolean,
    visibleCompositionCandidates: List<String>,
    selectedPinyinGroupLabel: String,
    pinyinCandidateGroups: List<PinyinCandidateGroup>,
    t9Composition: Boolean,
    onWordSuggestion: (String, Int) -> Boolean,
    activeLanguageIsChinese: Boolean,
    candidatesPending: Boolean,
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
    layoutState: MutableState<KeyboardLayout>,
    voiceRecordingBoundsState: MutableState<Rect?>,
    onResetComposition: () -> Boolean,
) {
    // BoxWithConstraints makes the parent's maxHeight readable in this scope. The key height and
    // the panel's maxHeight argument both come from it, so the keys shrink when the container is
    // shorter than the keyboard area.
    BoxWithConstraints(Modifier.fillMaxWidth()) {
        // One gap value sets the spacing between the panel's children and is also passed down as
        // keyGap, so row spacing and the panel's own layout stay in step. It depends only on the
        // backdrop flag and on compact Chinese T9.
        val keyGap =
            resolvedKeyboardKeyGap(
                hasVisualBackdrop = hasVisualBackdrop,
                compactChineseT9 = compactChineseT9,
            )
        // keyboardArea.heightDp is a plain number and becomes the upper height bound in dp here.
        // With heightDp = 260, for example, this is 260.dp, and it is compared against the
        // measured maxHeight on the next line.
        val maxKeyboardHeight = keyboardArea.heightDp.dp
        // Both the constraint height and the configured area height go to
        // keyboardKeyHeightForContainer. That helper alone decides how they combine, so a change
        // to the sizing rule belongs there and not in this composable.
        val keyHeight = keyboardKeyHeightForContainer(maxHeight, maxKeyboardHeight)
        // The shell style token supplies the clip radius and the padding used just below, and it
        // also goes to KeyboardSurfacePanel. Both places therefore read the same instance.
        val shellStyle = surfaceShellStyleToken()
        // Group labels are resolved once per composition from the pinyin groups, the language flag
        // and the numeric and symbol modes. The result is handed to the panel as groupLabels, next
        // to the raw pinyinCandidateGroups.
        val groupLabels =
            surfaceCandidateGroupLabels(
                pinyinCandidateGroups = pinyinCandidateGroups,
                activeLanguageIsChinese = activeLanguageIsChinese,
                numericMode = numericMode,
                symbolMode = symbolMode,
            )
        // Modifier order matters here: clip comes before background, so the fill is cut to the
        // rounded shape. Padding comes last, so it insets the content without shrinking the
        // painted area.
        Column(
            Modifier
                .fillMaxWidth()
                .clip(RoundedCornerShape(shellStyle.containerRadius))
                .then(
                    if (hasVisualBackdrop) {
                        // Over a themed backdrop, the shell gets a brush fill plus a thin border.
                        // The border draws its own RoundedCornerShape(16.dp), which is separate
                        // from the clip radius taken from the shell style.
                        Modifier
                            .background(KeyboardChromePanelBrush)
                            .border(0.35.dp, KeyboardChromeBorder, RoundedCornerShape(16.dp))
                    } else {
                        // With no visual backdrop, the shell uses a solid chrome background and no
                        // border.
                        Modifier.background(KeyboardChrome)
                    },
                )
                .padding(horizontal = shellStyle.horizontalPadding, vertical = shellStyle.verticalPadding),
            verticalArrangement = Arrangement.spacedBy(keyGap),
        ) {
            // The single child of the column. maxHeight is qualified with this@BoxWithConstraints
            // so that the constraint from the outer box is passed, and not some other maxHeight in
            // scope.
            KeyboardSurfacePanel(
                candidatesEligible = candidatesEligible,
                numericMode = numericMode,
                symbolMode = symbolMode,
                compactChineseT9 = compactChineseT9,
                presentationState = presentationState,
                symbolCategoryIdState = symbolCategoryIdState,
                numericEditor = numericEditor,
                enterLabel = enterLabel,
                confirmedRemainderState = confirmedRemainderState,
                voiceState = voiceState,
                afterVoiceState = afterVoiceState,
                pendingVoiceEditState = pendingVoiceEditState,
                toolbarVoiceErrorState = toolbarVoiceErrorState,
                onCancelVoice = onCancelVoice,
                onKey = onKey,
                toolbarVoiceOpenState = toolbarVoiceOpenState,
                numericGridState = numericGridState,
                layoutState = layoutState,
                visibleCompositionCandidates = visibleCompositionCandidates,
                onWordSuggestion = onWordSuggestion,
                activeLanguageIsChinese = activeLanguageIsChinese,
                candidatesPending = candidatesPending,
                numbersOpenState = numbersOpenState,
                symbolsOpenState = symbolsOpenState,
                composing = composing,
                onDelete = onDelete,
                onSpace = onSpace,
                onEnter = onEnter,
                onConfirmCandidate = onConfirmCandidate,
                keyGap = keyGap,
                maxHeight = this@BoxWithConstraints.maxHeight,
                keyHeight = keyHeight,
                shellStyle = shellStyle,
                groupLabels = groupLabels,
                selectedPinyinGroupLabel = selectedPinyinGroupLabel,
                pinyinCandidateGroups = pinyinCandidateGroups,
                t9Composition = t9Composition,
                rows = rows,
                inputPolicy = inputPolicy,
                t9NextSyllables = t9NextSyllables,
                t9LockedSyllables = t9LockedSyllables,
                t9LockedInputLengths = t9LockedInputLengths,
                onPinyinGroupSelected = onPinyinGroupSelected,
                chineseT9Layout = chineseT9Layout,
                upperState = upperState,
                canSwitchLayout = canSwitchLayout,
                onChineseModeChange = onChineseModeChange,
                polishEditing = polishEditing,
                spaceVoiceCancelledState = spaceVoiceCancelledState,
                spaceVoiceHeldState = spaceVoiceHeldState,
                onVoice = onVoice,
                onStopVoice = onStopVoice,
                showNewline = showNewline,
                onNewline = onNewline,
                voiceRecordingBoundsState = voiceRecordingBoundsState,
                onResetComposition = onResetComposition,
            )
        }
    }
}

/**
 * Holds the full set of inputs for one keyboard frame: plain values describing the current input,
 * MutableState holders shared with the caller, and event callbacks. Every field is read-only, so a
 * change to a plain value means building a new instance. Changes made through the MutableState
 * holders are seen by the same instance at the next recomposition.
 */
internal class KeyboardSurfaceContent(
    private val naturalTypingHeight: Boolean,
    private val themeBackdrop: String,
    private val colors: ColorScheme,
    private val themeImage: ImageBitmap?,
    private val themeMount: String,
    private val keyPlateAlpha: Float?,
    private val compositionCandidatesVisible: Boolean,
    private val standaloneVoiceError: Boolean,
    private val compactChineseT9: Boolean,
    private val voiceState: VoiceUiState,
    private val voiceAvailable: Boolean,
    private val polishEditing: Boolean,
    private val activeLanguageIsChinese: Boolean,
    private val inputPolicy: KeyboardInputPolicy,
    private val returnToPolishPanel: MutableState<Boolean>,
    private val onPolishEditingChange: (Boolean) -> Unit,
    private val toolbarVoiceOpen: MutableState<Boolean>,
    private val presentation: MutableState<KeyboardPresentationState>,
    private val afterVoice: MutableState<(() -> Unit)?>,
    private val pendingVoiceEdit: MutableState<VoiceEditorAction?>,
    private val toolbarVoiceError: MutableState<String?>,
    private val onCancelVoice: () -> Unit,
    private val candidatesEligible: Boolean,
    private val latestVoiceState: State<VoiceUiState>,
    private val onStopVoice: () -> Unit,
    private val onAiEnabledChange: (Boolean) -> Unit,
    private val aiTask: AiTask?,
    private val onRefreshReplySource: () -> Unit,
    private val applyTypingLanguage: State<(Boolean) -> Unit>,
    private val spaceVoiceHeld: MutableState<Boolean>,
    private val onVoice: () -> Unit,
    private val onHideKeyboard: () -> Unit,
    private val voiceEditorSessionId: Long,
    private val dictationStyle: DictationVisualStyle,
    private val onVoiceEditorAction: (VoiceEditorAction, Boolean) -> Unit,
    private val ai: MutableState<Boolean>,
    private val composing: String,
    private val inputMode: KeyboardInputMode,
    private val candidatesPending: Boolean,
    private val candidateDisplayInput: String,
    private val t9Composition: Boolean,
    private val wordSuggestions: List<String>,
    private val suggestionScores: List<Int>,
    private val pinyinCandidateGroups: List<PinyinCandidateGroup>,
    private val selectedPinyinGroupLabel: String,
    private val wordStatus: String?,
    private val onPinyinGroupSelected: (String) -> Unit,
    private val onWordSuggestion: (String, Int) -> Boolean,
    private val confirmedRemainder: MutableState<String?>,
    private val t9DisplaySegments: List<T9DisplaySegment>,
    private val compositionCursor: Int?,
    private val onCompositionCursorChange: (Int?) -> Unit,
    private val rephraseBusy: Boolean,
    private val rephraseStatus: String?,
    private val onRephrase: () -> Unit,
    private val symbolsOpen: MutableState<Boolean>,
    private val numericEditor: Boolean,
    private val numericGrid: MutableState<Boolean>,
    private val numbersOpen: MutableState<Boolean>,
    private val onSettings: () -> Unit,
    private val onThemeChange: (Boolean) -> Unit,
    private val darkTheme: Boolean,
    private val onOpenClipboard: () -> Unit,
    private val canSwitchLayout: Boolean,
    private val onChineseModeChange: (Boolean) -> Boolean,
    private val hapticEnabled: Boolean,
    private val onHapticChange: (Boolean) -> Unit,
    private val onKey: (String) -> Unit,
    private val onFunctionAction: (FunctionDispatch) -> Unit,
    private val clipboardHistory: List<String>,
    private val onPasteClipboard: (String) -> Boolean,
    private val layout: MutableState<KeyboardLayout>,
    private val aiOriginal: String,
    private val aiStatus: String?,
    private val generating: Boolean,
    private val onGenerate: (String) -> Unit,
    private val selectedAiStyle: String,
    private val onGenerateStart: () -> Unit,
    private val aiLoadingButton: String?,
    private val onAiStyleSelected: (String) -> Unit,
    private val onAnalyzeImage: () -> Unit,
    private val onDelete: () -> Boolean,
    private val onAiClear: () -> Unit,
    private val onAiSend: () -> Unit,
    private val onRereadPolish: () -> Unit,
    private val aiCanSend: Boolean,
    private val enterLabel: String,
    private val onAiTaskChange: (AiTask) -> Unit,
    private val aiOpenerScenes: List<AiOpenerScene>,
    private val selectedOpenerSceneId: String?,
    private val onOpenerSceneSelected: (String) -> Unit,
    private val onOpenerScenesSettings: () -> Unit,
    private val aiOpenerCategory: OpenerCategory,
    private val onAiOpenerCategoryChange: (OpenerCategory) -> Unit,
    private val aiPersonaLabel: String?,
    private val onAiCustomization: () -> Unit,
    private val onAiStylesCustomization: () -> Unit,
    private val aiStyles: List<AiCustomStyle>,
    private val onAiOpenerPurpose: (String) -> Unit,
    private val threeDKeys: Boolean,
    private val numericMode: Boolean,
    private val symbolMode: Boolean,
    private val hasVisualBackdrop: Boolean,
    private val keyboardArea: KeyboardSurfaceArea,
    private val symbolCategoryId: MutableState<String>,
    private val onSpace: () -> Boolean,
    private val onEnter: () -> Boolean,
    private val onConfirmCandidate: () -> Boolean,
    private val visibleCompositionCandidates: List<String>,
    private val rows: List<List<String>>,
    private val t9NextSyllables: List<String>,
    private val t9LockedSyllables: List<String>,
    private val t9LockedInputLengths: List<Int>,
    private val chineseT9Layout: Boolean,
    private val upper: MutableState<Boolean>,
    private val spaceVoiceCancelled: MutableState<Boolean>,
    private val showNewline: Boolean,
    private val onNewline: () -> Boolean,
    private val voiceRecordingBounds: MutableState<Rect?>,
    private val onResetComposition: () -> Boolean
) {

    // Draws the whole keyboard surface. Both the toolbar and the bottom area depend on
    // presentation.value.topSurface, and the dictation panel appears only while toolbarVoiceOpen
    // is true. Surfaces that take the remaining height are given weight(1f), so only one region
    // grows at a time.
    @Composable
    operator fun invoke() {
        // wrapContentHeight(Alignment.Bottom) keeps the content anchored to the bottom edge.
        // Unless naturalTypingHeight is set, the shell is held at a fixed 390.dp, so the weighted
        // children below share whatever that height leaves. A null keyPlateAlpha is treated as 1f
        // for the backdrop.
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .wrapContentHeight(Alignment.Bottom)
                .then(
                    if (naturalTypingHeight) {
                        Modifier
                    } else {
                        // Fixed height used only when natural typing height is off. In this mode,
                        // the weight(1f) modifiers below split the leftover space instead of
                        // growing the column.
                        Modifier.height(390.dp)
                    }
                )
                .testTag("keyboard_shell")
                .keyboardBackdrop(
                    themeBackdrop,
                    colors,
                    themeImage,
                    themeMount,
                    keyPlateAlpha ?: 1f
                )
                .padding(horizontal = 8.dp, vertical = 7.dp),
            verticalArrangement = Arrangement.spacedBy(7.dp)
        ) {
            // Inline composition candidates take the toolbar's place unless voice or a voice error must show.
            if (!compositionCandidatesVisible || toolbarVoiceOpen.value || standaloneVoiceError) {
                // In compact Chinese T9, while the current top surface still shows typing keys,
                // the toolbar takes the T9 top-region height. In every other case it is a fixed
                // 40.dp.
                val topSurfaceHeight = if (compactChineseT9 && keyboardHasTypingKeys(presentation.value.topSurface)) {
                    t9TopRegionHeight()
                } else {
                    40.dp
                }

                // Arguments are positional. The three surface flags each require toolbar voice to
                // be closed and the matching top surface (MENU, AI or FUNCTION) to be current, so
                // none of them is true while dictation is open. The voice control is enabled only
                // when voice is available, the space bar is not held for voice and polish editing
                // is off.
                InputToolbar(
                    topSurfaceHeight,
                    !toolbarVoiceOpen.value && presentation.value.topSurface == KeyboardTopSurface.MENU,
                    !toolbarVoiceOpen.value && presentation.value.topSurface == KeyboardTopSurface.AI,
                    !toolbarVoiceOpen.value && presentation.value.topSurface == KeyboardTopSurface.FUNCTION,
                    voiceState,
                    toolbarVoiceOpen.value,
                    standaloneVoiceError,
                    voiceAvailable && !spaceVoiceHeld.value && !polishEditing,
                    !toolbarVoiceOpen.value && keyboardHasTypingKeys(presentation.value.topSurface),
                    activeLanguageIsChinese,
                    inputPolicy.languageToggleEnabled,
                    {
                        // The menu toggle is passed as a trailing block to afterToolbarVoice
                        // together with every voice-related holder. That helper decides how the
                        // pending toolbar voice session is handled around the block and when the
                        // block runs.
                        afterToolbarVoice(
                            onStopVoice, onCancelVoice, polishEditing, onPolishEditingChange, returnToPolishPanel,
                            toolbarVoiceOpen, voiceState, presentation, afterVoice, pendingVoiceEdit,
                            toolbarVoiceError, candidatesEligible, latestVoiceState
                        ) {
                            // Toggle rule: if MENU is already the top surface it is closed
                            // (closeTopSurface receives candidatesEligible); otherwise MENU
                            // replaces whatever surface was showing.
                            presentation.value = if (presentation.value.topSurface == KeyboardTopSurface.MENU) {
                                presentation.value.closeTopSurface(candidatesEligible)
                            } else {
                                presentation.value.showTopSurface(KeyboardTopSurface.MENU)
                            }
                        }
                    },
                    {
                        // The AI toggle goes through afterToolbarVoice the same way as the menu
                        // toggle, so any toolbar voice state is dealt with before the surface
                        // changes.
                        afterToolbarVoice(
                            onStopVoice, onCancelVoice, polishEditing, onPolishEditingChange, returnToPolishPanel,
                            toolbarVoiceOpen, voiceState, presentation, afterVoice, pendingVoiceEdit,
                            toolbarVoiceError, candidatesEligible, latestVoiceState
                        ) {
                            // Pressing AI while the AI surface is open closes it. Otherwise the AI
                            // flag is turned on, the reply source may be refreshed, and only then
                            // is AI shown.
                            presentation.value = if (presentation.value.topSurface == KeyboardTopSurface.AI) {
                                presentation.value.closeTopSurface(candidatesEligible)
                            } else {
                                // The local flag and onAiEnabledChange are updated only on a
                                // false-to-true change, so opening AI while it is already on does
                                // not report the change again.
                                if (!ai.value) {
                                    ai.value = true
                                    onAiEnabledChange(true)
                                }
                                // The reply source is refreshed only when the current task is
                                // REPLY, and this happens before the surface opens. Other tasks
                                // open AI without a refresh.
                                if (aiTask == AiTask.REPLY) {
                                    onRefreshReplySource()
                                }
                                // This expression is the value of the else branch, so it becomes
                                // the new presentation state once the side effects above have run.
                                presentation.value.showTopSurface(KeyboardTopSurface.AI)
                            }
                        }
                    },
                    { chinese: Boolean ->
                        afterToolbarVoice(
                            onStopVoice, onCancelVoice, polishEditing, onPolishEditingChange, returnToPolishPanel,
                            toolbarVoiceOpen, voiceState, presentation, afterVoice, pendingVoiceEdit,
                            toolbarVoiceError, candidatesEligible, latestVoiceState
                        ) { applyTypingLanguage.value(chinese) }
                    },
                    {
                        // The function-panel toggle is passed through afterToolbarVoice in the
                        // same way as the menu and AI toggles.
                        afterToolbarVoice(
                            onStopVoice, onCancelVoice, polishEditing, onPolishEditingChange, returnToPolishPanel,
                            toolbarVoiceOpen, voiceState, presentation, afterVoice, pendingVoiceEdit,
                            toolbarVoiceError, candidatesEligible, latestVoiceState
                        ) {
                            // Same toggle rule as the menu: a second press on FUNCTION closes it,
                            // and any other current surface is replaced by FUNCTION.
                            presentation.value = if (presentation.value.topSurface == KeyboardTopSurface.FUNCTION) {
                                presentation.value.closeTopSurface(candidatesEligible)
                            } else {
                                presentation.value.showTopSurface(KeyboardTopSurface.FUNCTION)
                            }
                        }
                    },
                    {
                        // The toolbar voice button goes straight to toggleToolbarVoice without
                        // afterToolbarVoice. It passes voiceAvailable, polishEditing and the
                        // held-space flag so that helper can decide whether dictation opens or
                        // closes.
                        toggleToolbarVoice(
                            onCancelVoice, onStopVoice, onVoice, toolbarVoiceOpen, voiceAvailable, polishEditing,
                            spaceVoiceHeld, toolbarVoiceError, candidatesEligible, presentation, latestVoiceState
                        )
                    },
                    {
                        // Hiding the keyboard first tears down any visible voice session and
                        // clears the afterVoice, pending edit and error holders through
                        // cancelVoiceIfVisible. Only then is the keyboard hidden, so a dictation
                        // session is not left behind a hidden keyboard.
                        cancelVoiceIfVisible(
                            voiceState, onCancelVoice, toolbarVoiceOpen, presentation, afterVoice,
                            pendingVoiceEdit, toolbarVoiceError, candidatesEligible
                        )
                        // Runs in every case, whether or not a voice session was cancelled above.
                        onHideKeyboard()
                    }
                )
            }

            // The dictation panel is present only while toolbar voice is open. In that case the
            // top-surface box and the bottom typing area below are both left out, because their
            // conditions require toolbarVoiceOpen to be false.
            if (toolbarVoiceOpen.value) {
                // key(voiceEditorSessionId) ties the panel's remembered state to the session. A
                // new id throws away and rebuilds the panel's internal state, while recomposition
                // under the same id keeps it.
                key(voiceEditorSessionId) {
                    // Weighted to fill the column's leftover height. The enable flag passed after
                    // the toggle callback is true only when voice is available, polish editing is
                    // off, no voice edit is pending and no afterVoice action is queued. Any one of
                    // these conditions disables it.
                    DictationPanel(
                        voiceState,
                        toolbarVoiceError.value,
                        dictationStyle,
                        Modifier.weight(1f).fillMaxWidth(),
                        {
                            // Closing or reopening from inside the panel uses the same
                            // toggleToolbarVoice call as the toolbar button, so both entry points
                            // follow one rule.
                            toggleToolbarVoice(
                                onCancelVoice, onStopVoice, onVoice, toolbarVoiceOpen, voiceAvailable, polishEditing,
                                spaceVoiceHeld, toolbarVoiceError, candidatesEligible, presentation, latestVoiceState
                            )
                        },
                        voiceAvailable && !polishEditing && pendingVoiceEdit.value == null && afterVoice.value == null,
                        { action ->
                            applyVoiceEditorAction(
                                voiceAvailable, polishEditing, onCancelVoice, onVoiceEditorAction, onStopVoice,
                                toolbarVoiceOpen, pendingVoiceEdit, afterVoice, latestVoiceState, action
                            )
                        }
                    )
                }
            }

            // The top surface is read once into a local and used by both region conditions below.
            // Code inside the regions reads presentation.value.topSurface again, which gives the
            // same value during the same composition pass.
            val topSurface = presentation.value.topSurface
            // The top-surface box needs voice to be closed and a surface other than NONE, AI or
            // VOICE. CANDIDATES counts only when inline candidates are visible. Example:
            // CANDIDATES with compositionCandidatesVisible false skips this box, and the toolbar
            // shows instead. With it true, and no voice or voice error, the toolbar is hidden and
            // CandidatePanel takes its place here.
            if (!toolbarVoiceOpen.value &&
                topSurface != KeyboardTopSurface.NONE &&
                topSurface != KeyboardTopSurface.AI &&
                topSurface != KeyboardTopSurface.VOICE &&
                (topSurface != KeyboardTopSurface.CANDIDATES || compositionCandidatesVisible)
            ) {
                // Semantics and a test tag derived from the surface name make the current surface
                // visible to accessibility tooling and to UI tests. For CLIPBOARD the tag ends in
                // "clipboard".
                Box(
                    modifier = Modifier
                        .fillMaxWidth()
                        .then(
                            if (topSurface == KeyboardTopSurface.MENU ||
                                topSurface == KeyboardTopSurface.EMOJI ||
                                topSurface == KeyboardTopSurface.FUNCTION ||
                                topSurface == KeyboardTopSurface.CLIPBOARD
                            ) {
                                // MENU, EMOJI, FUNCTION and CLIPBOARD fill the remaining height.
                                // These are the same four surfaces that suppress the bottom typing
                                // area, so the space does not have to be shared with the keys.
                                // CANDIDATES keeps its natural height.
                                Modifier.weight(1f)
                            } else {
                                Modifier
                            }
                        )
                        .semantics {
                            // A fixed content description for the region, with the state
                            // description appending the enum name, such as EMOJI, so screen
                            // readers report which surface is open.
                            contentDescription = "键盘顶部区域"
                            stateDescription = "顶部区域：" + presentation.value.topSurface.name
                        }
                        .testTag("keyboard_top_surface_" + presentation.value.topSurface.name.lowercase())
                ) {
                    // AI, VOICE and NONE can never reach this when, because the enclosing
                    // condition rules them out. Their empty branches only keep the when exhaustive
                    // over the enum.
                    when (presentation.value.topSurface) {
                        KeyboardTopSurface.CANDIDATES -> {
                            // The continuation flag is passed only while composing is blank, so
                            // continuation candidates are not offered during an active
                            // composition. The rephrase action needs showsCandidateRephrase to
                            // agree, and it is always hidden in PASSWORD input mode.
                            CandidatePanel(
                                composing,
                                candidatesPending,
                                candidateDisplayInput,
                                t9Composition,
                                wordSuggestions,
                                suggestionScores,
                                pinyinCandidateGroups,
                                selectedPinyinGroupLabel,
                                wordStatus,
                                presentation.value.candidateDisclosure,
                                compactChineseT9,
                                presentation.value.continuationCandidates && composing.isBlank(),
                                onPinyinGroupSelected,
                                { candidate: String, index: Int ->
                                    if (onWordSuggestion(candidate, index)) {
                                        // Bookkeeping runs only when onWordSuggestion returns
                                        // true. A rejected pick leaves confirmedRemainder and
                                        // presentation unchanged. The candidate's index is passed
                                        // through so the accepted position can be recorded.
                                        noteAcceptedCandidate(
                                            activeLanguageIsChinese, composing, candidatesEligible,
                                            confirmedRemainder, presentation, index
                                        )
                                    }
                                },
                                { presentation.value = presentation.value.toggleCandidateDisclosure() },
                                { presentation.value = presentation.value.dismissCandidates() },
                                t9DisplaySegments,
                                compositionCursor,
                                onCompositionCursorChange,
                                showsCandidateRephrase(composing, presentation.value.continuationCandidates) &&
                                    inputMode != KeyboardInputMode.PASSWORD,
                                rephraseBusy,
                                rephraseStatus,
                                onRephrase
                            )
                        }

                        // The options page receives one callback per menu action. Most of them
                        // close the top surface before acting, while the emoji and clipboard
                        // entries switch straight to another surface instead.
                        KeyboardTopSurface.MENU -> {
                            OptionsPage(
                                { closeTopSurface(candidatesEligible, presentation) },
                                {
                                    // Opening dictation from the menu uses openToolbarVoice rather
                                    // than the toggle, so this entry only opens voice.
                                    openToolbarVoice(
                                        voiceAvailable, polishEditing, onVoice, toolbarVoiceOpen, spaceVoiceHeld,
                                        toolbarVoiceError, candidatesEligible, presentation, latestVoiceState
                                    )
                                },
                                voiceAvailable,
                                {
                                    // Layout switch: the menu closes and the symbols page is
                                    // turned off. A numeric editor flips its grid flag, while any
                                    // other editor just closes the numbers page. The layout then
                                    // swaps: T9 becomes QWERTY, and any layout other than T9
                                    // becomes T9.
                                    closeTopSurface(candidatesEligible, presentation)
                                    symbolsOpen.value = false
                                    if (numericEditor) {
                                        numericGrid.value = !numericGrid.value
                                    } else {
                                        numbersOpen.value = false
                                    }
                                    layout.value = if (layout.value == KeyboardLayout.T9) {
                                        KeyboardLayout.QWERTY
                                    } else {
                                        KeyboardLayout.T9
                                    }
                                },
                                {
                                    // The menu closes before settings open, so the keyboard is not
                                    // left on the menu page when it comes back.
                                    closeTopSurface(candidatesEligible, presentation)
                                    onSettings()
                                },
                                {
                                    // Passes the opposite of the current darkTheme value, so each
                                    // press flips the theme one step. The menu closes first.
                                    closeTopSurface(candidatesEligible, presentation)
                                    onThemeChange(!darkTheme)
                                },
                                { presentation.value = presentation.value.showTopSurface(KeyboardTopSurface.EMOJI) },
                                {
                                    // The clipboard source is told to open before the surface
                                    // switches, and CLIPBOARD then replaces MENU directly, without
                                    // closing first.
                                    onOpenClipboard()
                                    presentation.value = presentation.value.showTopSurface(KeyboardTopSurface.CLIPBOARD)
                                },
                                darkTheme,
                                canSwitchLayout,
                                activeLanguageIsChinese,
                                inputPolicy.languageToggleEnabled,
                                {
                                    // The opposite of the current language is requested. Symbols
                                    // are turned off and the presentation moves through
                                    // onInputTransition only when onChineseModeChange returns
                                    // true. A refused switch leaves the surface unchanged.
                                    if (onChineseModeChange(!activeLanguageIsChinese)) {
                                        symbolsOpen.value = false
                                        presentation.value = presentation.value.onInputTransition(candidatesEligible)
                                    }
                                },
                                hapticEnabled,
                                onHapticChange
                            )
                        }

                        // Never reached: the AI surface is drawn in the bottom area, and the
                        // enclosing condition leaves AI out of this box.
                        KeyboardTopSurface.AI -> {}

                        // Each emoji goes through onKey like a typed key. The close action returns
                        // the surface through closeTopSurface with candidatesEligible.
                        KeyboardTopSurface.EMOJI -> {
                            EmojiPanel(
                                { emoji: String -> onKey(emoji) },
                                { closeTopSurface(candidatesEligible, presentation) }
                            )
                        }

                        // The function keyboard is rebuilt, dropping its remembered state,
                        // whenever the voice editor session, the input mode, the Chinese flag or
                        // polish editing changes.
                        KeyboardTopSurface.FUNCTION -> {
                            key(voiceEditorSessionId, inputMode, activeLanguageIsChinese, polishEditing) {
                                FunctionKeyboard(onFunctionAction)
                            }
                        }

                        // The clipboard panel gets the history list, a close action and a paste
                        // action.
                        KeyboardTopSurface.CLIPBOARD -> {
                            ClipboardPanel(
                                clipboardHistory,
                                { closeTopSurface(candidatesEligible, presentation) },
                                { text: String ->
                                    if (onPasteClipboard(text)) {
                                        // The panel closes only after a paste that
                                        // onPasteClipboard reports as successful. A failed paste
                                        // leaves the clipboard open.
                                        closeTopSurface(candidatesEligible, presentation)
                                    }
                                }
                            )
                        }

                        // Never reached, because the enclosing condition excludes VOICE.
                        KeyboardTopSurface.VOICE -> {}

                        // Never reached, because the enclosing condition excludes NONE.
                        KeyboardTopSurface.NONE -> {}
                    }
                }
            }

            // The bottom area is hidden while dictation is open and while any of the four
            // full-height surfaces is showing. Example: with EMOJI open, only the toolbar and the
            // emoji panel remain. With CANDIDATES or NONE, the typing keys are drawn here.
            if (!toolbarVoiceOpen.value &&
                topSurface != KeyboardTopSurface.MENU &&
                topSurface != KeyboardTopSurface.EMOJI &&
                topSurface != KeyboardTopSurface.FUNCTION &&
                topSurface != KeyboardTopSurface.CLIPBOARD
            ) {
                // With a fixed shell height, this box takes the leftover space, and BottomCenter
                // keeps the keys pinned to the bottom of it. With natural height it wraps its
                // content.
                Box(
                    modifier = Modifier
                        .fillMaxWidth()
                        .then(if (naturalTypingHeight) Modifier else Modifier.weight(1f)),
                    contentAlignment = Alignment.BottomCenter
                ) {
                    // The AI surface replaces the typing keys here, which is why the top-surface
                    // box above leaves AI out.
                    if (topSurface == KeyboardTopSurface.AI) {
                        AiReplyKeyboard(
                            aiOriginal,
                            { onPolishEditingChange(true) },
                            aiStatus,
                            generating,
                            onGenerate,
                            selectedAiStyle,
                            onGenerateStart,
                            aiLoadingButton,
                            onAiStyleSelected,
                            onAnalyzeImage,
                            {
                                // Deleting from the AI keyboard first cancels any visible voice
                                // session and clears its queued state, then forwards the delete.
                                // The Boolean result of onDelete is ignored.
                                cancelVoiceIfVisible(
                                    voiceState, onCancelVoice, toolbarVoiceOpen, presentation, afterVoice,
                                    pendingVoiceEdit, toolbarVoiceError, candidatesEligible
                                )
                                onDelete()
                            },
                            onAiClear,
                            onAiSend,
                            onRereadPolish,
                            aiCanSend,
                            enterLabel,
                            aiTask,
                            onAiTaskChange,
                            aiOpenerScenes,
                            selectedOpenerSceneId,
                            onOpenerSceneSelected,
                            onOpenerScenesSettings,
                            aiOpenerCategory,
                            onAiOpenerCategoryChange,
                            aiPersonaLabel,
                            onAiCustomization,
                            onAiStylesCustomization,
                            aiStyles,
                            onAiOpenerPurpose
                        )
                    } else if (!keyboardHasTypingKeys(topSurface)) {
                        // For surfaces where keyboardHasTypingKeys reports false, a zero-height
                        // spacer holds the bottom box in place of keys. The box can still host the
                        // space-voice overlay in that case.
                        Spacer(Modifier.fillMaxWidth().height(0.dp))
                    } else {
                        // Keys read their depth and height from composition locals rather than
                        // parameters. Compact Chinese T9 uses 56.dp keys, and every other layout
                        // uses 48.dp.
                        CompositionLocalProvider(
                            LocalThreeDKeys provides keyboardKeysHaveDepth(threeDKeys, compactChineseT9),
                            LocalTypingKeyHeight provides (if (compactChineseT9) 56.dp else 48.dp)
                        ) {
                            // Arguments are positional and must follow KeyboardTypingArea's
                            // parameter order exactly. Several neighbours share a type, such as
                            // the Boolean flags and the () -> Boolean callbacks, so a swap would
                            // compile without complaint.
                            KeyboardTypingArea(
                                candidatesEligible,
                                numericMode,
                                symbolMode,
                                compactChineseT9,
                                hasVisualBackdrop,
                                keyboardArea,
                                presentation,
                                symbolCategoryId,
                                numericEditor,
                                enterLabel,
                                confirmedRemainder,
                                toolbarVoiceOpen,
                                voiceState,
                                afterVoice,
                                pendingVoiceEdit,
                                toolbarVoiceError,
                                onCancelVoice,
                                onKey,
                                numericGrid,
                                numbersOpen,
                                symbolsOpen,
                                composing,
                                onDelete,
                                onSpace,
                                onEnter,
                                onConfirmCandidate,
                                visibleCompositionCandidates,
                                selectedPinyinGroupLabel,
                                pinyinCandidateGroups,
                                t9Composition,
                                onWordSuggestion,
                                activeLanguageIsChinese,
                                candidatesPending,
                                rows,
                                inputPolicy,
                                t9NextSyllables,
                                t9LockedSyllables,
                                t9LockedInputLengths,
                                onPinyinGroupSelected,
                                chineseT9Layout,
                                upper,
                                canSwitchLayout,
                                onChineseModeChange,
                                polishEditing,
                                spaceVoiceCancelled,
                                spaceVoiceHeld,
                                onVoice,
                                onStopVoice,
                                showNewline,
                                onNewline,
                                layout,
                                voiceRecordingBounds,
                                onResetComposition
                            )
                        }
                    }

                    // Overlay shown while the space bar is held for voice input.
                    if (spaceVoiceHeld.value) {
                        // matchParentSize lays the overlay over the whole bottom box without
                        // changing its measured size. The bounds callback is remembered, so one
                        // instance survives recomposition. It writes the reported rectangle into
                        // voiceRecordingBounds, where the typing area can read it through the
                        // holder passed to it above.
                        SpaceVoicePanel(
                            voiceState.level,
                            spaceVoiceCancelled.value,
                            remember { { bounds: Rect -> voiceRecordingBounds.value = bounds } },
                            Modifier.matchParentSize()
                        )
                    }
                }
            }
        }
    }
}
