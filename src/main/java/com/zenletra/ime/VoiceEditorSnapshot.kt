/*
 * Immutable value of editor text with an offset and selection bounds.
 */
package com.zenletra.ime

data class VoiceEditorSnapshot(
    val text: String,
    val offset: Int,
    val selectionStart: Int,
    val selectionEnd: Int,
)
