package com.zenletra.ime

/**
 * One segmentation of the pinyin input together with the candidates offered for it.
 */
data class PinyinCandidateGroup(
    val label: String,
    val candidates: List<String>,
    val consumedInputLength: Int = 0,
    val syllableInputLengths: List<Int> = emptyList(),
    val isPrefix: Boolean = false,
    /**
     * Candidates that match the complete reading, or null when this is not known.
     */
    val exactCandidates: Set<String>? = null,
)
