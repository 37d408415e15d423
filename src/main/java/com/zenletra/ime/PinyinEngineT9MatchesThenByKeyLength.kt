/*
 * Breaks ties left by the wrapped comparator by T9Match key length, shorter first; items must be
 * T9Match at runtime.
 */
package com.zenletra.ime

internal class PinyinEngineT9MatchesThenByKeyLength<T>(private val thenBy: Comparator<T>) : java.util.Comparator<T> {
    override fun compare(a: T, b: T): Int {
        val result: Int = thenBy.compare(a, b)
        return if (0 == result) ((a as PinyinEngine.T9Match).key.length).compareTo((b as PinyinEngine.T9Match).key.length) else result

    }
}
