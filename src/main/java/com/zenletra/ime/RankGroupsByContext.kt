/*
 * Orders candidate groups by the rank of their label in the context map, lowest first. Labels
 * missing from the map get Int.MAX_VALUE, so they sort last and tie with each other.
 */
package com.zenletra.ime

class RankGroupsByContext(private val contextRanks: Map<String, Int>) : Comparator<PinyinCandidateGroup> {
    override fun compare(o1: PinyinCandidateGroup, o2: PinyinCandidateGroup): Int {
        return compareValues(
            contextRanks[o1.label] ?: Int.MAX_VALUE,
            contextRanks[o2.label] ?: Int.MAX_VALUE,
        )
    }
}
