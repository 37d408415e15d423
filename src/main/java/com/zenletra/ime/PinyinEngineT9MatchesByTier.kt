/*
 * Orders PinyinEngine.T9Match items by tier, lowest first, with no wrapped comparator.
 */
package com.zenletra.ime

internal class PinyinEngineT9MatchesByTier<T> : Comparator<T> {
    override fun compare(a: T, b: T): Int {
        return (a as PinyinEngine.T9Match).tier.compareTo((b as PinyinEngine.T9Match).tier)

    }
}
