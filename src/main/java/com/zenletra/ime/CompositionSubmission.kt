/*
 * Outcome of a commit: whether it was accepted, what text went in, and the following state.
 */
package com.zenletra.ime

data class CompositionSubmission(
    val accepted: Boolean,
    val committedText: String? = null,
    val nextState: CompositionState,
)
