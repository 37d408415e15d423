package com.zenletra.ime

import androidx.compose.runtime.MutableState

/** Forwards a reset request to resetComposition with the captured keyboard state. */
internal class ResetCompositionAction(
    private val onResetComposition: () -> Boolean,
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
     * No composing text is captured here. Only the callback, eligibility flag and voice state
     * are fixed at construction, and the MutableState holders are read at call time.
     */
    override fun invoke() {
        resetComposition(
            onResetComposition,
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
