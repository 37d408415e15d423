package com.zenletra.ime

import androidx.compose.runtime.MutableState

/** Forwards a confirm press to confirmVisibleCandidateOrAction with the captured keyboard state. */
internal class ConfirmVisibleCandidateAction(
    private val composing: String,
    private val onEnter: () -> Boolean,
    private val onConfirmCandidate: () -> Boolean,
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
     * composing, candidatesEligible and voiceState keep the values given at construction, while
     * the MutableState holders are read when the key is pressed.
     */
    override fun invoke() {
        // onEnter and onConfirmCandidate are both () -> Boolean, so only argument order keeps them
        // apart, and a swap still compiles.
        confirmVisibleCandidateOrAction(
            composing,
            onEnter,
            onConfirmCandidate,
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
