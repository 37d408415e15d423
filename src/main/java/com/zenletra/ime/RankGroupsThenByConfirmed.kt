/*
 * After the base comparator, orders candidate groups by the rank of their label in the confirmed
 * map, lowest first.
 */
package com.zenletra.ime

class RankGroupsThenByConfirmed(
    private val base: Comparator<PinyinCandidateGroup>,
    private val confirmedRanks: Map<String, Int>,
) : Comparator<PinyinCandidateGroup> {
    override fun compare(
        o1: PinyinCandidateGroup,
        o2: PinyinCandidateGroup,
    ): Int {
        val primary = base.compare(o1, o2)
        if (primary != 0) return primary
        // Labels missing from the map count as Int.MAX_VALUE, so they sort after labels with
        // smaller ranks and tie with each other.
        return compareValues(
            confirmedRanks[o1.label] ?: Int.MAX_VALUE,
            confirmedRanks[o2.label] ?: Int.MAX_VALUE,
        )
    }
}
