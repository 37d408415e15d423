/*
 * Breaks ties left by the wrapped comparator by each group label's position in preferredLabels,
 * earlier positions first.
 */
package com.zenletra.ime

internal class PinyinEngineRankGroupsThenByPreferredLabel<T>(private val thenBy: Comparator<T>, private val preferredLabels: List<String>) :
    java.util.Comparator<T> {
    override fun compare(a: T, b: T): Int {
        var v: Int = thenBy.compare(a, b)
        if (0 == v) {
            val labelA: String = (a as PinyinCandidateGroup).label
            // Labels not in the list become Int.MAX_VALUE; with ["a", "b"], "b" ranks 1 and "c"
            // ranks MAX, so "b" sorts first.
            val rankA: Int = preferredLabels.indexOf(labelA).let { if (it >= 0) it else Int.MAX_VALUE }
            val labelB: String = (b as PinyinCandidateGroup).label
            val rankB: Int = preferredLabels.indexOf(labelB).let { if (it >= 0) it else Int.MAX_VALUE }
            v = rankA.compareTo(rankB)
        }

        return v

    }
}
