/*
 * Holds a list of parts with an integer score, and data class equality compares both fields.
 */
package com.zenletra.ime

data class Segmentation(
    val parts: List<String>,
    val score: Int,
)
