package com.zenletra.ime

/**
 * Data class equality needs both sequence and context to match.
 */
internal data class LocalSuggestionToken(
    val sequence: Long,
    val context: LocalSuggestionContext
)
