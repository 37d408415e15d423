package com.zenletra.ime

/**
 * How often a text was chosen in a scope; last is the choice sequence number, larger is newer.
 */
data class CandidateChoiceStatistic(
    val scope: String,
    val text: String,
    val count: Int,
    val last: Long,
)
