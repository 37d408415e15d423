/*
 * Immutable value holding a label with its syllable count and missing count.
 */
package com.zenletra.ime

internal data class UnfinishedPath(val label: String, val syllableCount: Int, val missing: Int)
