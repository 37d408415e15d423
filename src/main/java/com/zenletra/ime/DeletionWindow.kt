/*
 * Holds text split into before, selected and after parts, with an optional selection start.
 */
package com.zenletra.ime

internal data class DeletionWindow(
    val before: String,
    val selected: String,
    val after: String,
    val selectionStart: Int?,
)
