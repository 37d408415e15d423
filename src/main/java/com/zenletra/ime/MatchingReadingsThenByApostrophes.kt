/*
 * After the base comparator, prefers matches whose label holds fewer apostrophes.
 */
package com.zenletra.ime

class MatchingReadingsThenByApostrophes(
    private val base: Comparator<PinyinReadingMatcher.Match>,
) : Comparator<PinyinReadingMatcher.Match> {
    override fun compare(
        o1: PinyinReadingMatcher.Match,
        o2: PinyinReadingMatcher.Match,
    ): Int {
        val primary = base.compare(o1, o2)
        if (primary != 0) return primary
        val apostrophes1 = o1.label.count { it == '\'' }
        val apostrophes2 = o2.label.count { it == '\'' }
        // Example: if the base ties, label "xian" (0 apostrophes) sorts before "xi'an" (1).
        return compareValues(apostrophes1, apostrophes2)
    }
}
