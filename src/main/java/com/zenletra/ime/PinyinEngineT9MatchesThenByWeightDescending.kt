/*
 * Breaks ties left by the wrapped comparator by engine.phraseWeight of each match label, heaviest
 * first.
 */
package com.zenletra.ime

internal class PinyinEngineT9MatchesThenByWeightDescending<T>(private val thenByDescending: Comparator<T>, private val engine: PinyinEngine) :
    java.util.Comparator<T> {
    override fun compare(a: T, b: T): Int {
        var result: Int = thenByDescending.compare(a, b)
        if (0 == result) {
            val bWeight: Double = engine.phraseWeight((b as PinyinEngine.T9Match).label)
            val aWeight: Double = engine.phraseWeight((a as PinyinEngine.T9Match).label)
            // Comparing b to a reverses the order, so weights 3.0 and 1.0 put the 3.0 label first.
            result = bWeight.compareTo(aWeight)
        }

        return result

    }
}
