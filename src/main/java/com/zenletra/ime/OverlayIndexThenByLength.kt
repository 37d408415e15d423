/*
 * Orders strings with the base comparator, then puts shorter strings first when it ties; equal
 * lengths still tie.
 */
package com.zenletra.ime

class OverlayIndexThenByLength(
    private val base: Comparator<String>,
) : Comparator<String> {
    override fun compare(o1: String, o2: String): Int {
        val primary = base.compare(o1, o2)
        return if (primary == 0) compareValues(o1.length, o2.length) else primary
    }
}
