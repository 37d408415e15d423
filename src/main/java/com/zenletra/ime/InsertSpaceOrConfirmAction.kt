package com.zenletra.ime

import androidx.compose.runtime.MutableState

/** Forwards a space press to insertSpaceOrConfirm with the captured keyboard state. */
internal class InsertSpaceOrConfirmAction(
    private val composing: String,
    private val onSpace: () -> Boolean,
    private val candidatesEligible: Boolean,
    private val confirmedRemainder: MutableState<String?>,
    private val voiceState: VoiceUiState,
    private val onCancelVoice: () -> Unit,
    private val toolbarVoiceOpen: MutableState<Boolean>,
    private val presentation: MutableState<KeyboardPresentationState>,
    private val afterVoice: MutableState<(() -> Unit)?>,
    private val pendingVoiceEdit: MutableState<VoiceEditorAction?>,
    private val toolbarVoiceError: MutableState<String?>,
) : () -> Unit {
    /**
     * Plain fields are fixed when this action is built, while the MutableState holders pass
     * through, so insertSpaceOrConfirm sees their values at press time.
     */
    override fun invoke() {
        // confirmedRemainder and toolbarVoiceError share the type MutableState<String?>, so swapping
        // them would still compile.
        insertSpaceOrConfirm(
            composing,
            onSpace,
            candidatesEligible,
            confirmedRemainder,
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
