/*
 * After the base comparator, orders matches by the engine's phraseWeight of each key, with the
 * heavier weight first.
 */
package com.zenletra.ime

class MatchingReadingsThenByWeightDescending(
    private val base: Comparator<PinyinReadingMatcher.Match>,
    private val engine: PinyinEngine,
) : Comparator<PinyinReadingMatcher.Match> {
    override fun compare(
        o1: PinyinReadingMatcher.Match,
        o2: PinyinReadingMatcher.Match,
    ): Int {
        val primary = base.compare(o1, o2)
        if (primary != 0) return primary
        // o2's weight is passed first, which reverses the order to descending.
        return compareValues(engine.phraseWeight(o2.key), engine.phraseWeight(o1.key))
    }
}
