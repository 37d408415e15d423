/*
 * Holds a start and end position, replacement text and transcript.
 */
package com.zenletra.ime

internal data class VoiceTranscriptEdit(
    val start: Int,
    val end: Int,
    val replacement: String,
    val transcript: String,
)
