/*
 * Breaks ties left by the wrapped comparator by String weight, highest first.
 */
package com.zenletra.ime

internal class PinyinEngineStaticDictionaryThenByWeightDescending<T>(private val thenByDescending: Comparator<T>, private val weights: Map<String, Double>, private val engine: PinyinEngine) :
    java.util.Comparator<T> {
    override fun compare(a: T, b: T): Int {
        var result: Int = thenByDescending.compare(a, b)
        if (0 == result) {
            val storedB: Double? = weights.get(b as String)
            // Stored weights win even when below 500.0; unstored strings get 500.0 if everyday,
            // else 0.0.
            val weightB: Double = storedB ?: ((if (engine.lexicon.everydayPinyinPhrases.containsKey(b)) 500.0 else 0.0))

            val storedA: Double? = weights.get(a as String)
            val weightA: Double = storedA ?: ((if (engine.lexicon.everydayPinyinPhrases.containsKey(a)) 500.0 else 0.0))
            // Comparing b to a reverses the order: weights 2.0 and 500.0 put the 500.0 string
            // first.
            result = weightB.compareTo(weightA)
        }

        return result

    }
}
