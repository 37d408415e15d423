/*
 * Holds the text before, after and inside a selection, with its bounds.
 */
package com.zenletra.ime

data class AiHostEditorSnapshot(
    val before: String?,
    val after: String?,
    val selected: String?,
    val selectionStart: Int,
    val selectionEnd: Int,
)
