/*
 * Groups string-keyed observation counts under a batch id and a revision.
 */
package com.zenletra.ime

internal data class LexiconFeedbackBatch(
    val batchId: String,
    val revision: Long,
    val observations: Map<String, Int>
)
