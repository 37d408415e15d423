/*
 * After the base comparator, orders matches by the engine's t9SourceRank of each key, with the
 * lower rank first.
 */
package com.zenletra.ime

class MatchingReadingsThenBySource(
    private val base: Comparator<PinyinReadingMatcher.Match>,
    private val engine: PinyinEngine,
) : Comparator<PinyinReadingMatcher.Match> {
    override fun compare(
        o1: PinyinReadingMatcher.Match,
        o2: PinyinReadingMatcher.Match,
    ): Int {
        val primary = base.compare(o1, o2)
        if (primary != 0) return primary
        // Both ranks are looked up again on every comparison.
        return compareValues(engine.t9SourceRank(o1.key), engine.t9SourceRank(o2.key))
    }
}
