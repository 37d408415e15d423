/*
 * Holds voice UI state and derives visibility and activity from the phase alone.
 */
package com.zenletra.ime

internal data class VoiceUiState(
    val phase: VoicePhase = VoicePhase.IDLE,
    val message: String = "",
    val level: Float = 0f,
    val starting: Boolean = false,
) {
    val visible: Boolean
        get() = phase != VoicePhase.IDLE

    /**
     * Any visible phase other than these three counts as inactive.
     */
    val active: Boolean
        get() = phase == VoicePhase.LISTENING || phase == VoicePhase.LOCKED || phase == VoicePhase.PROCESSING
}
