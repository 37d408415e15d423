/*
 * Breaks ties left by the wrapped comparator by putting tier-1 matches whose key is a known
 * syllable first.
 */
package com.zenletra.ime

internal class PinyinEngineT9MatchesThenByKnownSyllable<T>(private val thenBy: Comparator<T>, private val engine: PinyinEngine) :
    java.util.Comparator<T> {
    override fun compare(a: T, b: T): Int {
        var result: Int = thenBy.compare(a, b)
        if (0 == result) {
            // Flag 0 needs both tier 1 and a key in engine.syllables; anything else gets 1.
            val keyFlagsB: Int = if ((b as PinyinEngine.T9Match).tier == 1 && engine.syllables.containsKey(b.key)) 0 else 1
            val keyFlagsA: Int = if ((a as PinyinEngine.T9Match).tier == 1 && engine.syllables.containsKey(a.key)) 0 else 1
            result = keyFlagsA.compareTo(keyFlagsB)
        }

        return result

    }
}
