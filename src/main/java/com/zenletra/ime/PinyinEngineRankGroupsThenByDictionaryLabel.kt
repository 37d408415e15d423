/*
 * Breaks ties left by the wrapped comparator by putting groups whose label is in dictionaryLabels
 * ahead of those whose label is not.
 */
package com.zenletra.ime

internal class PinyinEngineRankGroupsThenByDictionaryLabel<T>(private val thenBy: Comparator<T>, private val dictionaryLabels: java.util.HashSet<String>) :
    java.util.Comparator<T> {
    override fun compare(a: T, b: T): Int {
        var v: Int = thenBy.compare(a, b)
        if (0 == v) {
            // Members map to 0 and others to 1, so two members still tie.
            val rankA: Int = dictionaryLabels.contains((a as PinyinCandidateGroup).label).let { if (it) 0 else 1 }
            val rankB: Int = dictionaryLabels.contains((b as PinyinCandidateGroup).label).let { if (it) 0 else 1 }
            v = rankA.compareTo(rankB)
        }

        return v

    }
}
