/*
 * Breaks ties left by the wrapped comparator by String length, shorter first; the casts require
 * every item to be a String.
 */
package com.zenletra.ime

internal class PinyinEngineStaticDictionaryThenByLength<T>(private val thenBy: Comparator<T>) : java.util.Comparator<T> {
    override fun compare(a: T, b: T): Int {
        val result: Int = thenBy.compare(a, b)
        return if (0 == result) ((a as String).length).compareTo((b as String).length) else result

    }
}
