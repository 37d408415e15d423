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

/**
 * Lays out the keyboard shell. It measures the space on offer, works out the shared sizing once,
 * and passes everything else unchanged to KeyboardSurfacePanel. Inputs the panel must both read
 * and write arrive as MutableState, so this function never owns that state.
 */
@Composable
private fun KeyboardSurfaceContent(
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
    confirmedRemainderState: MutableState<String>,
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
    voiceRecordingBoundsState: MutableState<Rect>,
    onResetComposition: () -> Boolean,
) {
    // BoxWithConstraints is needed for maxHeight, the height the parent actually offers. It feeds
    // the key height here and is also passed down to the panel.
    BoxWithConstraints(Modifier.fillMaxWidth()) {
        // One gap value sets both the Column's child spacing and the spacing inside the panel, so
        // the two stay equal. It varies with the backdrop and the compact Chinese T9 layout.
        val keyGap =
            resolvedKeyboardKeyGap(
                hasVisualBackdrop = hasVisualBackdrop,
                compactChineseT9 = compactChineseT9,
            )
        // The configured keyboard area height is a second limit, separate from the container's own
        // maxHeight.
        val maxKeyboardHeight = keyboardArea.heightDp.dp
        // Key height depends on both the container's offered height and the configured area
        // height, so changing either one changes the keys.
        val keyHeight = keyboardKeyHeightForContainer(maxHeight, maxKeyboardHeight)
        val shellStyle = surfaceShellStyleToken()
        // Labels are built here from the pinyin groups, the active language and the numeric and
        // symbol modes, so the panel gets them ready to use.
        val groupLabels =
            surfaceCandidateGroupLabels(
                pinyinCandidateGroups = pinyinCandidateGroups,
                activeLanguageIsChinese = activeLanguageIsChinese,
                numericMode = numericMode,
                symbolMode = symbolMode,
            )
        // Clip comes before background so the fill, brush included, is cut to the rounded
        // container corners. Padding comes last so content is inset within the filled shape.
        Column(
            Modifier
                .fillMaxWidth()
                .clip(RoundedCornerShape(shellStyle.containerRadius))
                .then(
                    if (hasVisualBackdrop) {
                        // With a visual backdrop the shell gets a brush fill and a thin 0.35 dp
                        // border instead of the flat chrome colour.
                        Modifier
                            .background(KeyboardChromePanelBrush)
                            .border(0.35.dp, KeyboardChromeBorder, RoundedCornerShape(16.dp))
                    } else {
                        Modifier.background(KeyboardChrome)
                    },
                )
                .padding(horizontal = shellStyle.horizontalPadding, vertical = shellStyle.verticalPadding),
            verticalArrangement = Arrangement.spacedBy(keyGap),
        ) {
            // Shared sizing (keyGap, maxHeight, keyHeight, shellStyle, groupLabels) is computed
            // above and handed down so it is not derived twice.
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
                maxHeight = maxHeight,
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
