/*
 * After the base comparator, prefers the match whose label, with apostrophes removed, is longer
 * than the sum of its lengths by the smallest gap.
 */
package com.zenletra.ime

class MatchingReadingsThenByLengthGap(
    private val base: Comparator<PinyinReadingMatcher.Match>,
) : Comparator<PinyinReadingMatcher.Match> {
    override fun compare(
        o1: PinyinReadingMatcher.Match,
        o2: PinyinReadingMatcher.Match,
    ): Int {
        val primary = base.compare(o1, o2)
        if (primary != 0) return primary
        // Example: label "xi'an" with lengths [2, 1] gives 4 - 3 = 1.
        val gap1 = o1.label.replace("'", "").length - o1.lengths.sum()
        val gap2 = o2.label.replace("'", "").length - o2.lengths.sum()
        return compareValues(gap1, gap2)
    }
}
