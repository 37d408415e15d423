/*
 * Holds a decoded text with the syllable count that produced it.
 */
package com.zenletra.ime

private data class Path(val text: String, val syllables: Int)
