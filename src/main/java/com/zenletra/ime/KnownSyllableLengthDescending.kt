/*
 * Orders strings longest first, and strings of equal length compare as equal.
 */
package com.zenletra.ime

class KnownSyllableLengthDescending : Comparator<String> {
    override fun compare(o1: String, o2: String): Int {
        return compareValues(o2.length, o1.length)
    }
}
