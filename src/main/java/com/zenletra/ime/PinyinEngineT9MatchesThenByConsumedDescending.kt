/*
 * Breaks ties left by the wrapped comparator by T9Match consumed count, largest first.
 */
package com.zenletra.ime

internal class PinyinEngineT9MatchesThenByConsumedDescending<T>(private val thenByDescending: Comparator<T>) : java.util.Comparator<T> {
    override fun compare(a: T, b: T): Int {
        val result: Int = thenByDescending.compare(a, b)
        // Operands are swapped, so consumed 4 versus 2 ranks the 4 first.
        return if (0 == result) ((b as PinyinEngine.T9Match).consumed).compareTo((a as PinyinEngine.T9Match).consumed) else result

    }
}
