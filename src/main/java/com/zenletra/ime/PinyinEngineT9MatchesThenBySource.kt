/*
 * Breaks ties left by the wrapped comparator by engine.t9SourceRank of each match key, lower rank
 * first.
 */
package com.zenletra.ime

internal class PinyinEngineT9MatchesThenBySource<T>(private val thenBy: Comparator<T>, private val engine: PinyinEngine) :
    java.util.Comparator<T> {
    override fun compare(a: T, b: T): Int {
        var result: Int = thenBy.compare(a, b)
        if (0 == result) {
            // Ranks are fetched from the engine on every comparison, not cached.
            val rankB: Int = engine.t9SourceRank((b as PinyinEngine.T9Match).key)
            val rankA: Int = engine.t9SourceRank((a as PinyinEngine.T9Match).key)
            result = rankA.compareTo(rankB)
        }

        return result

    }
}
