/*
 * Breaks ties left by the wrapped comparator by extra signature length beyond the typed digits,
 * fewer first.
 */
package com.zenletra.ime

internal class PinyinEngineT9MatchesThenByExtraDigits<T>(private val thenBy: Comparator<T>, private val engine: PinyinEngine, private val digits: String) :
    java.util.Comparator<T> {
    override fun compare(a: T, b: T): Int {
        var result: Int = thenBy.compare(a, b)
        if (0 == result) {
            // Only tier-2 matches count extra digits; e.g. digits "94" and a signature of length 4
            // give 2, while other tiers give 0.
            val extraB: Int = if ((b as PinyinEngine.T9Match).tier == 2) {
                engine.t9Signature(b.key).length - digits.length
            } else {
                0
            }

            val extraA: Int = if ((a as PinyinEngine.T9Match).tier == 2) {
                engine.t9Signature(a.key).length - digits.length
            } else {
                0
            }

            result = extraA.compareTo(extraB)
        }

        return result

    }
}
