/*
 * Snapshot published by VoiceBaseActionGate: the busy flag, the last message, and revision
 * counting finished actions.
 */
package com.zenletra.ime

data class VoiceBaseActionState(
    val busy: Boolean = false,
    val message: String = "",
    val revision: Int = 0,
)
