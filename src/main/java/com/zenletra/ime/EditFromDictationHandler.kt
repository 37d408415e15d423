package com.zenletra.ime

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State

/**
 * Adapts applyVoiceEditorAction to a (VoiceEditorAction) -> Unit. Configuration is fixed at
 * construction, and only the action changes per call, passed last. latestVoiceState stays a State,
 * not a snapshot.
 */
private class EditFromDictationHandler(
    private val voiceAvailable: Boolean,
    private val polishEditing: Boolean,
    private val onCancelVoice: () -> Unit,
    private val onVoiceEditorAction: (VoiceEditorAction, Boolean) -> Unit,
    private val onStopVoice: () -> Unit,
    private val toolbarVoiceOpenState: MutableState<Boolean>,
    private val pendingVoiceEditState: MutableState<VoiceEditorAction?>,
    private val afterVoiceState: MutableState<(() -> Unit)?>,
    private val latestVoiceState: State<VoiceUiState>,
) : (VoiceEditorAction) -> Unit {
    override fun invoke(action: VoiceEditorAction) =
        applyVoiceEditorAction(
            voiceAvailable,
            polishEditing,
            onCancelVoice,
            onVoiceEditorAction,
            onStopVoice,
            toolbarVoiceOpenState,
            pendingVoiceEditState,
            afterVoiceState,
            latestVoiceState,
            action,
        )
}
