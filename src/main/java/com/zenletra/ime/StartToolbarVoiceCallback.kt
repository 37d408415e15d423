/*
 * Holds the arguments for openToolbarVoice in a private data class that makes the call when
 * invoked as () -> Unit.
 */
package com.zenletra.ime

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State

private data class StartToolbarVoiceCallback(
    val voiceAvailable: Boolean,
    val polishEditing: Boolean,
    val onVoice: () -> Unit,
    val toolbarVoiceOpen: MutableState<Boolean>,
    val spaceVoiceHeld: MutableState<Boolean>,
    val toolbarVoiceError: MutableState<String?>,
    val candidatesEligible: Boolean,
    val presentation: MutableState<KeyboardPresentationState>,
    val latestVoiceState: State<VoiceUiState>,
) : () -> Unit {
    /**
     * latestVoiceState is passed as its State holder, so the callee can read the value current at
     * call time rather than when this object was built.
     */
    override fun invoke() =
        openToolbarVoice(voiceAvailable, polishEditing, onVoice, toolbarVoiceOpen, spaceVoiceHeld, toolbarVoiceError, candidatesEligible, presentation, latestVoiceState)
}
