package com.zenletra.ime

/**
 * One slot of the candidate row: the rephrase chip, or a word with its index among the words.
 */
internal sealed interface CandidateRowSlot {
    data object Rephrase : CandidateRowSlot

    data class Word(val text: String, val index: Int) : CandidateRowSlot
}
