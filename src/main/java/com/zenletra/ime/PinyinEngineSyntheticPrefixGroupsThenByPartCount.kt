/*
 * Breaks ties left by the wrapped comparator by SyntheticPrefixPath part count, so a 2-part path
 * precedes a 3-part one.
 */
package com.zenletra.ime

internal class PinyinEngineSyntheticPrefixGroupsThenByPartCount<T>(private val thenBy: Comparator<T>) : java.util.Comparator<T> {
    override fun compare(a: T, b: T): Int {
        val result: Int = thenBy.compare(a, b)
        return if (0 == result) ((a as SyntheticPrefixPath).parts.size).compareTo((b as SyntheticPrefixPath).parts.size) else result

    }
}
