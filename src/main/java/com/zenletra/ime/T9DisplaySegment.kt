/*
 * Pairs display text with its consumed input length and a completeness flag.
 */
package com.zenletra.ime

data class T9DisplaySegment(
    val text: String,
    val consumedInputLength: Int,
    val complete: Boolean,
)
