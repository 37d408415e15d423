/*
 * Immutable value pairing a Long sequence with a LocalSuggestionContext, compared by both fields.
 */
package com.zenletra.ime

data class LocalSuggestionToken(
    val sequence: Long,
    val context: LocalSuggestionContext
)
