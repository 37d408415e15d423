/*
 * Breaks ties left by the wrapped comparator using each PinyinCandidateGroup label's rank in
 * contextRanks, lower first.
 */
package com.zenletra.ime

internal class PinyinEngineRankGroupsThenByContextRank<T>(private val thenBy: Comparator<T>, private val contextRanks: Map<String, Int>) :
    java.util.Comparator<T> {
    override fun compare(a: T, b: T): Int {
        var v: Int = thenBy.compare(a, b)
        if (0 == v) {
            // Unranked labels get Int.MAX_VALUE, so they sort after ranked ones and tie with each
            // other.
            val rankA: Int = contextRanks.get((a as PinyinCandidateGroup).label) ?: Int.MAX_VALUE
            val rankB: Int = contextRanks.get((b as PinyinCandidateGroup).label) ?: Int.MAX_VALUE
            v = rankA.compareTo(rankB)
        }

        return v

    }
}
