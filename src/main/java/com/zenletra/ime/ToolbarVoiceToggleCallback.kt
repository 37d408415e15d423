package com.zenletra.ime

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State

/**
 * Wraps toggleToolbarVoice as a plain () -> Unit, with every argument fixed at construction.
 * latestVoiceState is kept as a State holder, so the voice state is not frozen when this object is
 * built.
 */
private class ToolbarVoiceToggleCallback(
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
