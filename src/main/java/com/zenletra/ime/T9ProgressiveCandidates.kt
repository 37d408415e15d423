/*
 * Bundles candidate groups with next syllables; segments and per-syllable input lengths default to
 * empty.
 */
package com.zenletra.ime

data class T9ProgressiveCandidates(
    val groups: List<PinyinCandidateGroup>,
    val nextSyllables: List<String>,
    val displaySegments: List<T9DisplaySegment> = emptyList(),
    val nextSyllableInputLengths: Map<String, Int> = emptyMap(),
)
