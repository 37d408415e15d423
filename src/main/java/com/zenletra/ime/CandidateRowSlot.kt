package com.zenletra.ime

/** One place in the candidate row: the rephrase chip, or the candidate word at its index. */
internal sealed interface CandidateRowSlot {
    data object Rephrase : CandidateRowSlot

    data class Word(val text: String, val index: Int) : CandidateRowSlot
}
