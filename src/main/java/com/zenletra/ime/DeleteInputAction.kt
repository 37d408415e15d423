package com.zenletra.ime

import androidx.compose.runtime.MutableState

/** Forwards a delete press to deleteInput with the captured keyboard state. */
private class DeleteInputAction(
    private val composing: String,
    private val onDelete: () -> Boolean,
    private val candidatesEligible: Boolean,
    private val voiceState: VoiceUiState,
    private val onCancelVoice: () -> Unit,
    private val toolbarVoiceOpen: MutableState<Boolean>,
    private val presentation: MutableState<KeyboardPresentationState>,
    private val afterVoice: MutableState<(() -> Unit)?>,
    private val pendingVoiceEdit: MutableState<VoiceEditorAction?>,
    private val toolbarVoiceError: MutableState<String?>,
) : () -> Unit {
    /**
     * composing and candidatesEligible are captured at construction, so a press deletes
     * against that snapshot, while the MutableState holders reflect current values.
     */
    override fun invoke() {
        deleteInput(
            composing,
            onDelete,
            candidatesEligible,
            voiceState,
            onCancelVoice,
            toolbarVoiceOpen,
            presentation,
            afterVoice,
            pendingVoiceEdit,
            toolbarVoiceError,
        )
    }
}
