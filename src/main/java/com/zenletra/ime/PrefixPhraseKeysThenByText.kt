/*
 * Orders strings with the base comparator, then breaks its ties by natural string order.
 */
package com.zenletra.ime

class PrefixPhraseKeysThenByText(
    private val base: Comparator<String>,
) : Comparator<String> {
    override fun compare(o1: String, o2: String): Int {
        val primary = base.compare(o1, o2)
        return if (primary == 0) compareValues(o1, o2) else primary
    }
}
