/*
 * Breaks ties left by the wrapped comparator using the engine's phraseWeight of each group's
 * label, with the higher weight first.
 */
package com.zenletra.ime

internal class PinyinEngineRankGroupsThenByWeightDescending<T>(private val thenByDescending: Comparator<T>, private val engine: PinyinEngine) :
    java.util.Comparator<T> {
    override fun compare(a: T, b: T): Int {
        var v: Int = thenByDescending.compare(a, b)
        if (0 == v) {
            // Weights are looked up only on a tie, and each item must be a PinyinCandidateGroup.
            val weightB: Double = engine.phraseWeight((b as PinyinCandidateGroup).label)
            val weightA: Double = engine.phraseWeight((a as PinyinCandidateGroup).label)
            // Comparing b to a puts the higher phraseWeight first when thenByDescending ties.
            v = weightB.compareTo(weightA)
        }

        return v

    }
}
