/*
 * Comparator decorator for PinyinCandidateGroup items: the wrapped comparator decides first, and
 * only its ties fall through to an apostrophe count over each label.
 */
package com.zenletra.ime

internal class PinyinEngineRankGroupsThenByApostrophes<T>(private val thenBy: Comparator<T>) : java.util.Comparator<T> {
    override fun compare(a: T, b: T): Int {
        var v: Int = thenBy.compare(a, b)
        if (0 == v) {
            // Fewer syllable separators rank first
            var countA: Int = 0
            val labelA: CharSequence = (a as PinyinCandidateGroup).label
            for (k in 0 until labelA.length) {
                if ('\'' == labelA[k]) {
                    countA++
                }
            }

            var countB: Int = 0
            val labelB: CharSequence = (b as PinyinCandidateGroup).label
            for (k in 0 until labelB.length) {
                if ('\'' == labelB[k]) {
                    countB++
                }
            }

            // Example: "xi'an" counts 1 and "xian" counts 0, so "xian" sorts first.
            v = countA.compareTo(countB)
        }

        return v

    }
}
