/*
 * Holds one voice session's phase, token, preview text and revision flags.
 */
package com.zenletra.ime

data class VoiceSessionState(
    val phase: VoicePhase = VoicePhase.IDLE,
    val sessionToken: Long = 0,
    val partialPreview: String = "",
    val hasFullRevision: Boolean = false,
    val hasCheckpoint: Boolean = false,
) {
    /**
     * True exactly in the phases where callbacks are accepted.
     */
    val active: Boolean
        get() = phase == VoicePhase.LISTENING ||
            phase == VoicePhase.LOCKED ||
            phase == VoicePhase.PROCESSING
}
