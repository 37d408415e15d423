/*
 * Returns false for empty or whitespace-only strings, true otherwise.
 */
package com.zenletra.ime

private val PinyinEngineTypoCandidatesNotBlank = { it: String -> it.isNotBlank() }
