/*
 * Immutable Int start/end pair, plus a validated flag and an expectedEnds list.
 */
package com.zenletra.ime

internal data class OwnedQwertyCompositionRange(
    val start: Int,
    val end: Int,
    val validated: Boolean = false,
    val expectedEnds: List<Int> = emptyList()
)
