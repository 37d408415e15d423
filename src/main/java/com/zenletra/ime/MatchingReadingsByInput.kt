/*
 * Puts reading matches whose key equals the whole input ahead of all others, with apostrophes
 * ignored on both sides; in numeric mode the key is the engine's t9Signature of the label.
 */
package com.zenletra.ime

class MatchingReadingsByInput(
    private val numeric: Boolean,
    private val engine: PinyinEngine,
    private val input: String,
) : Comparator<PinyinReadingMatcher.Match> {
    override fun compare(
        o1: PinyinReadingMatcher.Match,
        o2: PinyinReadingMatcher.Match,
    ): Int {
        return compareValues(rank(o1), rank(o2))
    }

    private fun rank(match: PinyinReadingMatcher.Match): Int {
        val readingKey = if (numeric) {
            engine.t9Signature(match.label)
        } else {
            match.label.replace("'", "")
        }
        // A rank of 0 means an exact match and 1 means anything else, so all non-matching readings
        // tie here. The input's apostrophes are stripped again on every call.
        return if (readingKey == input.replace("'", "")) 0 else 1
    }
}
