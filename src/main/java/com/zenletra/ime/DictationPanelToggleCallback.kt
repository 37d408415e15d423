package com.zenletra.ime

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State

/**
 * Same wrapping of toggleToolbarVoice as a () -> Unit with arguments fixed at construction.
 * latestVoiceState stays a State, so it is not captured as a single value here.
 */
private class DictationPanelToggleCallback(
    private val onCancelVoice: () -> Unit,
    private val onStopVoice: () -> Unit,
    private val onVoice: () -> Unit,
    private val toolbarVoiceOpenState: MutableState<Boolean>,
    private val voiceAvailable: Boolean,
    private val polishEditing: Boolean,
    private val spaceVoiceHeldState: MutableState<Boolean>,
    private val toolbarVoiceErrorState: MutableState<String?>,
    private val candidatesEligible: Boolean,
    private val presentationState: MutableState<KeyboardPresentationState>,
    private val latestVoiceState: State<VoiceUiState>,
) : () -> Unit {
    override fun invoke() =
        toggleToolbarVoice(
            onCancelVoice,
            onStopVoice,
            onVoice,
            toolbarVoiceOpenState,
            voiceAvailable,
            polishEditing,
            spaceVoiceHeldState,
            toolbarVoiceErrorState,
            candidatesEligible,
            presentationState,
            latestVoiceState,
        )
}
