/*
 * Wraps a call to deleteInput as a value object: the data class holds all ten arguments as fields
 * and, when invoked as a plain () -> Unit, passes them on unchanged and in order.
 */
package com.zenletra.ime

import androidx.compose.runtime.MutableState

internal data class DeleteInputCallback(
    val composing: String,
    val onDelete: () -> Boolean,
    val candidatesEligible: Boolean,
    val voiceState: VoiceUiState,
    val onCancelVoice: () -> Unit,
    val toolbarVoiceOpen: MutableState<Boolean>,
    val presentation: MutableState<KeyboardPresentationState>,
    val afterVoice: MutableState<(() -> Unit)?>,
    val pendingVoiceEdit: MutableState<VoiceEditorAction?>,
    val toolbarVoiceError: MutableState<String?>,
) : () -> Unit {
    /**
     * Equality covers every field, so two instances built from the same values and the same state
     * holders compare equal.
     */
    override fun invoke() =
        deleteInput(composing, onDelete, candidatesEligible, voiceState, onCancelVoice, toolbarVoiceOpen, presentation, afterVoice, pendingVoiceEdit, toolbarVoiceError)
}
