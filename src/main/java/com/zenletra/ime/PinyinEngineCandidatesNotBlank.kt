/*
 * Predicate keeping only strings with at least one non-whitespace character.
 */
package com.zenletra.ime

private val PinyinEngineCandidatesNotBlank = { it: String -> it.isNotBlank() }
