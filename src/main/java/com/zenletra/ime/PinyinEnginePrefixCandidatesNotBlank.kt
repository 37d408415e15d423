/*
 * Filter predicate: true only for strings containing some non-whitespace character.
 */
package com.zenletra.ime

private val PinyinEnginePrefixCandidatesNotBlank = { it: String -> it.isNotBlank() }
