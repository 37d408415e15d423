/*
 * Holds nullable expected selection offsets and a delta, tagged with an editor generation.
 */
package com.zenletra.ime

data class PendingT9SelectionAdvance(
    val editorGeneration: Long,
    val expectedOldStart: Int?,
    val expectedOldEnd: Int?,
    val expectedNewEnd: Int?,
    val delta: Int
)
