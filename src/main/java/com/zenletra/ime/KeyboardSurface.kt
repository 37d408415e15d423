/*
 * Builds the keyboard for the current editor from the service's state. It reads the input policy,
 * composition and voice state from the service. Panel, layout and dictation flags live in
 * remembered MutableState holders, and the holders themselves go to ThemedKeyboardSurface so code
 * below can read and change them. Effects keep this state in step with the service: the AI flag
 * mirrors service.aiEnabled, deferred voice work runs once recognition stops, reply panel
 * visibility is reported back, and the presentation resets for each new editor generation.
 * Callbacks reach the service through method references, lambdas or small wrapper objects built
 * with the service.
 */
package com.zenletra.ime

import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.text.input.TextFieldValue
import com.zenletra.core.AiTask
import com.zenletra.core.OpenerCategory
import kotlinx.coroutines.launch
import androidx.lifecycle.lifecycleScope

/**
 * Splits each row into one-letter strings, so "qwertyuiop" becomes "q", "w" … "p". It is built
 * once at file level, so every recomposition passes the same list.
 */
private val qwertyRows = listOf("qwertyuiop", "asdfghjkl", "zxcvbnm").map { row -> row.map(Char::toString) }

/**
 * The whole keyboard for one editor: holds the panel state that outlives a frame, derives what the
 * field allows, and wires every key to the service.
 */
@Composable
internal fun KeyboardSurface(service: AixKeyboardService) {
    val policy = service.inputPolicy
    val composing = service.composing
    val composition = service.composition
    val inputMode = service.inputMode
    // Number, decimal and phone editors count as numeric. The flag seeds numericGrid below and
    // feeds numericMode.
    val numericEditor = inputMode in setOf(KeyboardInputMode.NUMBER, KeyboardInputMode.DECIMAL, KeyboardInputMode.PHONE)
    // Candidates are offered only when the policy composes text and the field is not a password
    // field.
    val candidatesEligible = policy.usesTextComposition && !service.isPasswordField
    // Not keyed, so it survives recompositions; the effect keyed on editorGeneration resets it for
    // a new editor.
    val presentation = remember { mutableStateOf(initialKeyboardPresentationState(candidatesEligible)) }
    val layout = remember { mutableStateOf(KeyboardLayout.QWERTY) }
    val upper = remember { mutableStateOf(false) }
    // Keyed on inputMode, so the symbol, number and grid flags start fresh when the editor's mode
    // changes. For example, entering a PHONE field gives numericGrid = true and symbolsOpen =
    // false.
    val symbolsOpen = remember(inputMode) { mutableStateOf(false) }
    val numbersOpen = remember(inputMode) { mutableStateOf(false) }
    val numericGrid = remember(inputMode) { mutableStateOf(numericEditor) }
    // Starts at the first symbol category, so keyboardSymbolCategories must not be empty.
    val symbolCategoryId = remember { mutableStateOf(keyboardSymbolCategories.first().id) }
    val confirmedRemainder = remember { mutableStateOf<String?>(null) }
    val toolbarVoiceOpen = remember { mutableStateOf(false) }
    val returnToPolishPanel = remember { mutableStateOf(false) }
    val afterVoice = remember { mutableStateOf<(() -> Unit)?>(null) }
    val pendingVoiceEdit = remember { mutableStateOf<VoiceEditorAction?>(null) }
    val toolbarVoiceError = remember { mutableStateOf<String?>(null) }
    val spaceVoiceHeld = remember { mutableStateOf(false) }
    val spaceVoiceCancelled = remember { mutableStateOf(false) }
    val voiceRecordingBounds: MutableState<Rect?> = remember { mutableStateOf(null) }
    // Seeded from the service and passed down as writable state. The effect below overwrites it
    // whenever service.aiEnabled changes.
    val ai = remember { mutableStateOf(service.aiEnabled) }
    val voiceState = service.voiceState
    // Always holds the newest voiceState, so callbacks given this State read the value at tap time
    // rather than the value when they were built.
    val latestVoiceState = rememberUpdatedState(voiceState)
    // Keeps the newest lambda behind a stable State, so holders of it always call the current one.
    val applyTypingLanguage = rememberUpdatedState<(Boolean) -> Unit> { chinese -> service.setChineseMode(chinese) }
    LaunchedEffect(service.aiEnabled) { ai.value = service.aiEnabled }
    // An edit or toolbar action that waited for the dictation result runs once recognition ended.
    LaunchedEffect(voiceState.active) {
        // The effect restarts on every change of voiceState.active and does nothing when
        // recognition starts.
        if (voiceState.active) return@LaunchedEffect
        // Each holder is cleared before its action runs, so a recomposition during the action
        // cannot run it twice. The pending editor edit runs before the afterVoice action.
        pendingVoiceEdit.value?.let { edit -> pendingVoiceEdit.value = null; service.runVoiceEditorAction(edit) }
        afterVoice.value?.let { action -> afterVoice.value = null; action() }
    }
    // The reply panel counts as visible only when the AI top surface is open and the toolbar
    // dictation panel is not.
    val replyPanelVisible = presentation.value.topSurface == KeyboardTopSurface.AI && !toolbarVoiceOpen.value
    // Reports to the service each time the visibility flips.
    LaunchedEffect(replyPanelVisible) { ReplyPanelVisibleRef(service)(replyPanelVisible) }
    // A new editor generation or a change in candidate eligibility drops any open panel and
    // returns to the initial presentation.
    LaunchedEffect(service.editorGeneration, candidatesEligible) {
        presentation.value = initialKeyboardPresentationState(candidatesEligible)
    }
    // A T9 layout counts as Chinese T9 only when the policy allows the Chinese layout toggle.
    val chineseT9Layout = layout.value == KeyboardLayout.T9 && policy.chineseLayoutToggleEnabled
    // Drives keyboardArea below. Its height is 45% of the screen height capped at 390: an
    // 800dp-tall screen gives 360, and a 900dp one gives 405, capped to 390.
    val configuration = LocalConfiguration.current
    // Built from the service's color theme and dark flag. The same scheme is installed as the
    // MaterialTheme and passed down explicitly.
    val colors = keyboardColorScheme(service.colorTheme, service.darkTheme)
    // Composables below that read MaterialTheme.colorScheme, such as the toolbar, get the
    // keyboard's scheme instead of the host's.
    MaterialTheme(colorScheme = colors) {
        ThemedKeyboardSurface(
            polishEditing = service.privateDraftEditing,
            toolbarVoiceOpen = toolbarVoiceOpen,
            presentation = presentation,
            polishDraftValue = service.polishDraftValue,
            onPolishDraftSelectionChange = { value ->
                service.polishDraftValue = value
                UpdatePolishDraftRef(service)(value.text)
            },
            onPolishDraftPaste = service::pastePolishDraft,
            onPolishEditingChange = { editing ->
                // The draft takes the typing keys while it is edited, and hands back to the AI panel.
                service.editPolishDraft(editing)
                presentation.value = if (editing) {
                    // Editing the draft closes the top surface so the typing keys appear.
                    // candidatesEligible is passed on just as it is for the initial presentation.
                    presentation.value.closeTopSurface(candidatesEligible)
                } else {
                    // When editing ends, the AI panel that holds the draft is reopened.
                    presentation.value.showTopSurface(KeyboardTopSurface.AI)
                }
            },
            onGenerateStart = {},
            colors = colors,
            themeImageFile = service.themeImage,
            themeBackdrop = service.themeBackdrop,
            keyTransparencyPercent = service.keyTransparency,
            threeDKeys = service.threeDKeys,
            keyStyle = service.keyStyle,
            themeMount = service.themeMountId,
            compositionCandidatesVisible = showsCompositionCandidates(presentation.value.topSurface, composing, presentation.value.continuationCandidates) && service.visibleCandidates.isNotEmpty(),
            standaloneVoiceError = voiceState.phase == VoicePhase.ERROR && !toolbarVoiceOpen.value,
            compactChineseT9 = chineseT9Layout,
            voiceState = voiceState,
            voiceAvailable = !service.isPasswordField && voiceInputAllowed(inputMode, service.currentInputEditorInfo?.inputType ?: 0),
            activeLanguageIsChinese = policy.effectiveChineseMode,
            inputPolicy = policy,
            returnToPolishPanel = returnToPolishPanel,
            afterVoice = afterVoice,
            pendingVoiceEdit = pendingVoiceEdit,
            toolbarVoiceError = toolbarVoiceError,
            onCancelVoice = ResetVoicePresentationRef(service),
            candidatesEligible = candidatesEligible,
            latestVoiceState = latestVoiceState,
            onStopVoice = StopVoiceRecognitionRef(service),
            onAiEnabledChange = { on -> service.lifecycleScope.launch { service.setAiEnabled(on) } },
            aiTask = service.aiTask,
            onRefreshReplySource = RefreshReplyClipboardRef(service),
            applyTypingLanguage = applyTypingLanguage,
            spaceVoiceHeld = spaceVoiceHeld,
            onVoice = ListenRef(service),
            onHideKeyboard = { service.requestHideSelf(0) },
            voiceEditorSessionId = service.voiceEditorSessionId,
            dictationStyle = service.dictationStyle,
            onVoiceEditorAction = { action, _ -> service.runVoiceEditorAction(action) },
            ai = ai,
            composing = composing,
            inputMode = inputMode,
            candidatesPending = service.candidatesPending,
            candidateDisplayInput = composing,
            t9Composition = usesT9CandidatesForComposition(policy.usesChineseComposition, composing),
            wordSuggestions = service.visibleCandidates,
            suggestionScores = composition.candidateScores,
            pinyinCandidateGroups = composition.pinyinPresentation.groups,
            selectedPinyinGroupLabel = composition.pinyinPresentation.selectedGroupLabel.orEmpty(),
            wordStatus = "",
            onPinyinGroupSelected = service::selectPinyinGroup,
            onWordSuggestion = service::pickCandidate,
            confirmedRemainder = confirmedRemainder,
            t9DisplaySegments = composition.t9DisplaySegments,
            compositionCursor = service.compositionCursor,
            onCompositionCursorChange = service::moveCompositionCursor,
            rephraseBusy = service.rephraseBusy,
            rephraseStatus = service.rephraseStatus,
            onRephrase = RephraseCurrentInputRef(service),
            symbolsOpen = symbolsOpen,
            numericEditor = numericEditor,
            numericGrid = numericGrid,
            numbersOpen = numbersOpen,
            onSettings = service::openSettings,
            onThemeChange = { dark -> service.lifecycleScope.launch { service.setDarkThemeEnabled(dark) } },
            darkTheme = service.darkTheme,
            onOpenClipboard = service::readClipboard,
            canSwitchLayout = canSwitchKeyboardLayout(policy.chineseLayoutToggleEnabled, composing),
            onChineseModeChange = service::setChineseMode,
            hapticEnabled = service.hapticKeys,
            onHapticChange = { on -> service.lifecycleScope.launch { service.setHapticEnabled(on) } },
            onKey = TypeKeyRef(service),
            onFunctionAction = service::performFunction,
            clipboardHistory = service.clipboardHistory,
            onPasteClipboard = PasteClipboardEntryRef(service),
            layout = layout,
            aiOriginal = service.activeAiOriginal,
            aiStatus = service.aiStatus,
            generating = service.generating,
            onGenerate = service::generateAi,
            selectedAiStyle = service.selectedAiStyle,
            aiLoadingButton = service.aiLoadingButton,
            onAiStyleSelected = service::selectAiStyle,
            onAnalyzeImage = service::analyzeChatImage,
            onDelete = DeleteRef(service),
            onAiClear = ClearAiReplyAndEditorRef(service),
            onAiSend = SendAiReplyRef(service),
            onRereadPolish = RereadPolishDraftRef(service),
            aiCanSend = service.aiReplyFilled,
            enterLabel = service.enterLabel,
            onAiTaskChange = service::changeAiTask,
            aiOpenerScenes = service.aiCustomization.openerScenes,
            selectedOpenerSceneId = service.selectedOpenerSceneId ?: "",
            onOpenerSceneSelected = service::selectOpenerScene,
            onOpenerScenesSettings = { service.openAiCustomization(AiCustomizationActivity.SECTION_OPENERS) },
            aiOpenerCategory = service.aiOpenerCategory,
            onAiOpenerCategoryChange = { category -> service.aiOpenerCategory = category },
            aiPersonaLabel = service.aiCustomization.getCurrentPersona().name,
            onAiCustomization = { service.openAiCustomization(AiCustomizationActivity.SECTION_PERSONAS) },
            onAiStylesCustomization = { service.openAiCustomization(AiCustomizationActivity.SECTION_STYLES) },
            aiStyles = service.aiCustomization.getVisibleStyles(),
            onAiOpenerPurpose = service::generateOpener,
            numericMode = numbersOpen.value || (numericEditor && !numericGrid.value),
            symbolMode = symbolsOpen.value,
            keyboardArea = KeyboardSurfaceArea(configuration.screenWidthDp, (configuration.screenHeightDp * 0.45f).toInt().coerceAtMost(390)),
            symbolCategoryId = symbolCategoryId,
            onSpace = SpaceRef(service),
            onEnter = EnterRef(service),
            onConfirmCandidate = ConfirmCandidateRef(service),
            visibleCompositionCandidates = service.visibleCandidates,
            rows = qwertyRows,
            t9NextSyllables = composition.t9NextSyllables,
            t9LockedSyllables = composition.t9LockedSyllables,
            t9LockedInputLengths = composition.t9LockedInputLengths,
            chineseT9Layout = chineseT9Layout,
            upper = upper,
            spaceVoiceCancelled = spaceVoiceCancelled,
            showNewline = service.showNewline,
            onNewline = InsertExplicitNewlineRef(service),
            voiceRecordingBounds = voiceRecordingBounds,
            onResetComposition = DiscardCompositionRef(service),
        )
    }
}
