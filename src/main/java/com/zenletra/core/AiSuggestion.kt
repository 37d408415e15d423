/*
 * Carries suggestion text, a source string and a cached flag (default false).
 */
package com.zenletra.core

data class AiSuggestion(
    val text: String,
    val source: String,
    val cached: Boolean = false
)
