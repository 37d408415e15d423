/*
 * Pairs a text with an integer score; equality covers both fields.
 */
package com.zenletra.ime

internal data class ScoredText(val text: String, val score: Int)
