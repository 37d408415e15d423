/*
 * Orders strings with the base comparator, then by the engine's phraseWeight with the higher
 * weight first.
 */
package com.zenletra.ime

class PrefixPhraseKeysThenByWeightDescending(
    private val base: Comparator<String>,
    private val engine: PinyinEngine,
) : Comparator<String> {
    override fun compare(o1: String, o2: String): Int {
        val primary = base.compare(o1, o2)
        if (primary != 0) return primary
        // The swapped arguments make this descending, and both weights are looked up again on each
        // comparison.
        return compareValues(
            engine.phraseWeight(o2),
            engine.phraseWeight(o1),
        )
    }
}
