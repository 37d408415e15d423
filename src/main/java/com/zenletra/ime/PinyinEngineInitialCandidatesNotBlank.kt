/*
 * Predicate rejecting empty strings and strings made only of whitespace.
 */
package com.zenletra.ime

private val PinyinEngineInitialCandidatesNotBlank = { it: String -> it.isNotBlank() }
