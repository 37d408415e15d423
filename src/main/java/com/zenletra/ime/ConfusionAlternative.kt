/*
 * Pairs a list of candidate strings with an integer penalty.
 */
package com.zenletra.ime

data class ConfusionAlternative(
    val penalty: Int,
    val candidates: List<String>,
)
