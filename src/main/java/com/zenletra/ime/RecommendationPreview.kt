/*
 * Holds preview texts plus optional per-text scores, which default to empty.
 */
package com.zenletra.ime

internal data class RecommendationPreview(
    val texts: List<String>,
    val scores: List<Int> = emptyList(),
)
