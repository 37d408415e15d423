/*
 * Normalizes a ranked word list into trimmed, lowercase, deduplicated spellings ranked by
 * position. It answers prefix queries in rank order by binary-searching an alphabetic copy, and
 * merges words of neighbouring lengths by rank.
 */
package com.zenletra.ime

internal fun englishLookupKey(value: String): String =
    value.trim().lowercase()
        .replace('’', '\'')

internal class EnglishWordIndex(words: List<String>) {
    // Rank is the position after normalizing and dropping duplicates, so input "The", "the ", "of"
    // gives the=0, of=1.
    private val ranked = words.asSequence()
        .map(::englishLookupKey)
        .filter(String::isNotBlank)
        .distinct()
        .mapIndexed { rank, spelling -> Word(spelling = spelling, rank = rank) }
        .toList()
    private val alphabetic = ranked.sortedBy { it.spelling }
    private val lengths = ranked.groupBy { it.spelling.length }

    fun prefix(prefix: String): List<String> {
        // Binary search for the first spelling not sorting before the prefix
        var low = 0
        var high = alphabetic.size
        while (low < high) {
            val middle = (low + high) ushr 1
            if (alphabetic[middle].spelling < prefix) {
                low = middle + 1
            } else {
                high = middle
            }
        }
        val start = low
        var end = start
        // Matches sort contiguously from start, so the scan stops at the first non-match; an empty
        // prefix matches every word.
        while (end < alphabetic.size && alphabetic[end].spelling.startsWith(prefix)) {
            end += 1
        }
        return alphabetic.subList(start, end)
            .sortedBy { it.rank }
            .map(Word::spelling)
    }

    fun nearbyLength(length: Int): Sequence<String> = sequence {
        // Each bucket keeps rank order because groupBy preserves input order; missing lengths,
        // such as -1, become empty.
        val groups = ((length - 1)..(length + 1)).map { lengths[it].orEmpty() }
        val cursors = IntArray(groups.size)
        while (true) {
            var bestIndex = -1
            var bestRank = Int.MAX_VALUE
            groups.forEachIndexed { index, group ->
                group.getOrNull(cursors[index])?.let { word ->
                    if (word.rank < bestRank) {
                        bestRank = word.rank
                        bestIndex = index
                    }
                }
            }
            if (bestIndex < 0) return@sequence
            // Yields the lowest-ranked head among the three buckets and advances only that
            // bucket's cursor.
            yield(groups[bestIndex][cursors[bestIndex]++].spelling)
        }
    }

    internal data class Word(
        val spelling: String,
        val rank: Int
    )
}
