/*
 * Snapshot of editor state and model revision that a suggestion token must match.
 */
package com.zenletra.ime

data class LocalSuggestionContext(
    val editorGeneration: Long,
    val input: String,
    val composition: String,
    val selectionStart: Int,
    val selectionEnd: Int,
    val chinese: Boolean,
    val modelRevision: String,
    val privateEditor: Boolean,
)
