/*
 * Pairs a start offset and an end offset as one value with equality.
 */
package com.zenletra.ime

internal data class AbsoluteSelection(val start: Int, val end: Int)
