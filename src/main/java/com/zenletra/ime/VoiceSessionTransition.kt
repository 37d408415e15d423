/*
 * Pairs the reducer's next state with effects for the caller.
 */
package com.zenletra.ime

data class VoiceSessionTransition(
    val state: VoiceSessionState,
    val effects: List<VoiceSessionEffect> = emptyList(),
)
