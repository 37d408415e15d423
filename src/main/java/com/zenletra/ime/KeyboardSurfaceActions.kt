package com.zenletra.ime

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State

/** Closes the open top surface, falling back to the candidates when they may show. */
internal fun closeTopSurface(
    candidatesEligible: Boolean,
    presentation: MutableState<KeyboardPresentationState>,
) {
    presentation.value = presentation.value.closeTopSurface(candidatesEligible)
}

/**
 * Cancels a visible dictation, closes its panel and drops the work queued behind it, so a key press
 * acts on the editor rather than on the transcript.
 */
internal fun cancelVoiceIfVisible(
    voiceState: VoiceUiState,
    onCancelVoice: () -> Unit,
    toolbarVoiceOpen: MutableState<Boolean>,
    presentation: MutableState<KeyboardPresentationState>,
    afterVoice: MutableState<(() -> Unit)?>,
    pendingVoiceEdit: MutableState<VoiceEditorAction?>,
    toolbarVoiceError: MutableState<String?>,
    candidatesEligible: Boolean,
) {
    if (!voiceState.visible && !toolbarVoiceOpen.value) return
    onCancelVoice()
    toolbarVoiceOpen.value = false
    afterVoice.value = null
    pendingVoiceEdit.value = null
    toolbarVoiceError.value = null
    presentation.value = presentation.value.onVoiceStateChanged(VoiceUiState(), candidatesEligible)
}

/**
 * Runs a toolbar action once dictation is out of the way: with the dictation panel closed it runs at
 * once; while recognition is still running it waits for the result (afterVoice), otherwise the
 * panel is closed first. Leaving dictation that was opened from the polish draft returns there.
 */
internal fun afterToolbarVoice(
    onStopVoice: () -> Unit,
    onCancelVoice: () -> Unit,
    polishEditing: Boolean,
    onPolishEditingChange: (Boolean) -> Unit,
    returnToPolishPanel: MutableState<Boolean>,
    toolbarVoiceOpen: MutableState<Boolean>,
    voiceState: VoiceUiState,
    presentation: MutableState<KeyboardPresentationState>,
    afterVoice: MutableState<(() -> Unit)?>,
    pendingVoiceEdit: MutableState<VoiceEditorAction?>,
    toolbarVoiceError: MutableState<String?>,
    candidatesEligible: Boolean,
    latestVoiceState: State<VoiceUiState>,
    action: () -> Unit,
) {
    if (!toolbarVoiceOpen.value) {
        action()
        return
    }
    pendingVoiceEdit.value = null
    toolbarVoiceError.value = null
    if (returnToPolishPanel.value && !polishEditing) {
        returnToPolishPanel.value = false
        onPolishEditingChange(true)
    }
    if (latestVoiceState.value.active) {
        afterVoice.value = {
            toolbarVoiceOpen.value = false
            action()
        }
        onStopVoice()
    } else {
        if (voiceState.visible) onCancelVoice()
        toolbarVoiceOpen.value = false
        presentation.value = presentation.value.onVoiceStateChanged(VoiceUiState(), candidatesEligible)
        action()
    }
}

/** Opens the dictation panel and starts listening, when voice may be used here. */
internal fun openToolbarVoice(
    voiceAvailable: Boolean,
    polishEditing: Boolean,
    onVoice: () -> Unit,
    toolbarVoiceOpen: MutableState<Boolean>,
    spaceVoiceHeld: MutableState<Boolean>,
    toolbarVoiceError: MutableState<String?>,
    candidatesEligible: Boolean,
    presentation: MutableState<KeyboardPresentationState>,
    latestVoiceState: State<VoiceUiState>,
) {
    if (!voiceAvailable || polishEditing || spaceVoiceHeld.value) return
    closeTopSurface(candidatesEligible, presentation)
    toolbarVoiceError.value = null
    toolbarVoiceOpen.value = true
    if (!latestVoiceState.value.active) onVoice()
}

/**
 * The dictation toggle: stops a running recognition, closes an idle panel, and otherwise opens the
 * panel and listens.
 */
internal fun toggleToolbarVoice(
    onCancelVoice: () -> Unit,
    onStopVoice: () -> Unit,
    onVoice: () -> Unit,
    toolbarVoiceOpen: MutableState<Boolean>,
    voiceAvailable: Boolean,
    polishEditing: Boolean,
    spaceVoiceHeld: MutableState<Boolean>,
    toolbarVoiceError: MutableState<String?>,
    candidatesEligible: Boolean,
    presentation: MutableState<KeyboardPresentationState>,
    latestVoiceState: State<VoiceUiState>,
) {
    val state = latestVoiceState.value
    when {
        state.active -> onStopVoice()
        toolbarVoiceOpen.value && toolbarVoiceError.value == null && state.phase != VoicePhase.ERROR -> {
            if (state.visible) onCancelVoice()
            toolbarVoiceOpen.value = false
            presentation.value = presentation.value.onVoiceStateChanged(VoiceUiState(), candidatesEligible)
        }
        else -> openToolbarVoice(
            voiceAvailable, polishEditing, onVoice, toolbarVoiceOpen, spaceVoiceHeld,
            toolbarVoiceError, candidatesEligible, presentation, latestVoiceState,
        )
    }
}

/**
 * An edit pressed in the dictation panel. While recognition runs, the edit waits for the final
 * result (pendingVoiceEdit) and recognition is stopped; otherwise it applies at once.
 */
internal fun applyVoiceEditorAction(
    voiceAvailable: Boolean,
    polishEditing: Boolean,
    onCancelVoice: () -> Unit,
    onVoiceEditorAction: (VoiceEditorAction, Boolean) -> Unit,
    onStopVoice: () -> Unit,
    toolbarVoiceOpen: MutableState<Boolean>,
    pendingVoiceEdit: MutableState<VoiceEditorAction?>,
    afterVoice: MutableState<(() -> Unit)?>,
    latestVoiceState: State<VoiceUiState>,
    action: VoiceEditorAction,
) {
    if (!voiceAvailable || polishEditing || !toolbarVoiceOpen.value) return
    if (pendingVoiceEdit.value != null || afterVoice.value != null) return
    val state = latestVoiceState.value
    if (state.active) {
        pendingVoiceEdit.value = action
        onStopVoice()
    } else {
        if (state.phase == VoicePhase.ERROR) onCancelVoice()
        onVoiceEditorAction(action, false)
    }
}

/**
 * After a candidate was taken: in Chinese the input it did not consume stays composing, and the
 * candidates follow that remainder; otherwise continuation candidates come next.
 */
internal fun noteAcceptedCandidate(
    activeLanguageIsChinese: Boolean,
    composing: String,
    candidatesEligible: Boolean,
    confirmedRemainder: MutableState<String?>,
    presentation: MutableState<KeyboardPresentationState>,
    consumedInput: Int,
) {
    val remainder = if (activeLanguageIsChinese) composing.drop(consumedInput) else ""
    confirmedRemainder.value = remainder.ifEmpty { null }
    presentation.value = presentation.value.onAcceptedCommit(candidatesEligible, remainder.isNotEmpty())
}

/** The delete key: leaves dictation first, then deletes; a shorter composition refreshes candidates. */
internal fun deleteInput(
    composing: String,
    onDelete: () -> Boolean,
    candidatesEligible: Boolean,
    voiceState: VoiceUiState,
    onCancelVoice: () -> Unit,
    toolbarVoiceOpen: MutableState<Boolean>,
    presentation: MutableState<KeyboardPresentationState>,
    afterVoice: MutableState<(() -> Unit)?>,
    pendingVoiceEdit: MutableState<VoiceEditorAction?>,
    toolbarVoiceError: MutableState<String?>,
) {
    cancelVoiceIfVisible(
        voiceState, onCancelVoice, toolbarVoiceOpen, presentation, afterVoice,
        pendingVoiceEdit, toolbarVoiceError, candidatesEligible,
    )
    if (onDelete() && composing.isNotEmpty()) {
        presentation.value = presentation.value.onInputTransition(candidatesEligible)
    }
}

/** The space key: confirms a composition (which counts as a commit) or types a space. */
internal fun insertSpaceOrConfirm(
    composing: String,
    onSpace: () -> Boolean,
    candidatesEligible: Boolean,
    confirmedRemainder: MutableState<String?>,
    voiceState: VoiceUiState,
    onCancelVoice: () -> Unit,
    toolbarVoiceOpen: MutableState<Boolean>,
    presentation: MutableState<KeyboardPresentationState>,
    afterVoice: MutableState<(() -> Unit)?>,
    pendingVoiceEdit: MutableState<VoiceEditorAction?>,
    toolbarVoiceError: MutableState<String?>,
) {
    cancelVoiceIfVisible(
        voiceState, onCancelVoice, toolbarVoiceOpen, presentation, afterVoice,
        pendingVoiceEdit, toolbarVoiceError, candidatesEligible,
    )
    if (onSpace() && composing.isNotEmpty()) {
        confirmedRemainder.value = null
        presentation.value = presentation.value.onAcceptedCommit(candidatesEligible)
    }
}

/** The enter key: takes the visible candidate of a composition, or else runs the editor action. */
internal fun confirmVisibleCandidateOrAction(
    composing: String,
    onEnter: () -> Boolean,
    onConfirmCandidate: () -> Boolean,
    candidatesEligible: Boolean,
    voiceState: VoiceUiState,
    onCancelVoice: () -> Unit,
    toolbarVoiceOpen: MutableState<Boolean>,
    presentation: MutableState<KeyboardPresentationState>,
    afterVoice: MutableState<(() -> Unit)?>,
    pendingVoiceEdit: MutableState<VoiceEditorAction?>,
    toolbarVoiceError: MutableState<String?>,
) {
    cancelVoiceIfVisible(
        voiceState, onCancelVoice, toolbarVoiceOpen, presentation, afterVoice,
        pendingVoiceEdit, toolbarVoiceError, candidatesEligible,
    )
    if (composing.isNotEmpty() && onConfirmCandidate()) {
        presentation.value = presentation.value.onAcceptedCommit(candidatesEligible)
    } else if (onEnter()) {
        presentation.value = presentation.value.onInputTransition(candidatesEligible)
    }
}

/** The reset key: drops the composition and its candidates. */
internal fun resetComposition(
    onResetComposition: () -> Boolean,
    candidatesEligible: Boolean,
    voiceState: VoiceUiState,
    onCancelVoice: () -> Unit,
    toolbarVoiceOpen: MutableState<Boolean>,
    presentation: MutableState<KeyboardPresentationState>,
    afterVoice: MutableState<(() -> Unit)?>,
    pendingVoiceEdit: MutableState<VoiceEditorAction?>,
    toolbarVoiceError: MutableState<String?>,
) {
    cancelVoiceIfVisible(
        voiceState, onCancelVoice, toolbarVoiceOpen, presentation, afterVoice,
        pendingVoiceEdit, toolbarVoiceError, candidatesEligible,
    )
    if (onResetComposition()) {
        presentation.value = presentation.value.onInputTransition(candidatesEligible)
    }
}
