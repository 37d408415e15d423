package com.zenletra.ime

/**
 * 候选本身记住它覆盖的输入长度。
 */
data class SmartCandidate(
    val text: String,
    val pinyin: String,
    val consumedInputLength: Int,
    val match: CandidateMatch,
    val dictionaryOrder: Int,
    val personalOrder: Int? = null,
    val contextOrder: Int? = null,
    val confirmedContextOrder: Int? = null
)
