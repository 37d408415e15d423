/*
 * Holds one piece of visible text with its position, horizontal bounds and editable flag.
 */
package com.zenletra.ime

data class VisibleChatPiece(
    val text: String,
    val centerX: Int,
    val top: Int,
    val left: Int,
    val right: Int,
    val editable: Boolean = false,
)
