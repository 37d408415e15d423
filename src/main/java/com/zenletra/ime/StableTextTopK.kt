/*
 * Retains at most limit distinct texts, each at its best offered score, in score-descending then
 * arrival order. offer keeps ranked and byText holding the same entries, and toList copies ranked
 * in that order.
 */
package com.zenletra.ime

import java.util.TreeSet

/**
 * Keeps a bounded, stable top-K set for text candidates.
 *
 * A score-ordered TreeSet keeps each deduplicating offer at O(log K) while
 * preserving a deterministic ordering: higher score first, then earlier arrival.
 */
internal class StableTextTopK(
    private val limit: Int,
) {
    private data class Entry(
        val text: String,
        val score: Int,
        val sequence: Long,
    )

    private var sequence = 0L
    private val ranked = TreeSet<Entry>(
        compareByDescending<Entry> { it.score }.thenBy { it.sequence },
    )
    private val byText = HashMap<String, Entry>()

    init {
        require(limit >= 0)
    }

    val size: Int
        get() = ranked.size

    fun offer(
        text: String,
        score: Int,
    ) {
        // Every offer is counted, even rejected ones, so ties keep first-offer order.
        val entrySequence = sequence++
        if (limit == 0) return

        val existing = byText[text]
        // A repeated text is replaced only by a strictly higher score.
        if (existing != null && existing.score >= score) return

        // When full, a new text must beat the lowest: with limit 2 holding 9 and 5, offering 5
        // returns.
        if (existing == null &&
            ranked.size == limit &&
            score <= ranked.last().score
        ) {
            return
        }

        // The old entry leaves ranked before its replacement is added.
        existing?.let(ranked::remove)
        Entry(
            text = text,
            score = score,
            sequence = entrySequence,
        ).also {
            ranked.add(it)
            byText[text] = it
        }

        if (ranked.size > limit) {
            byText.remove(ranked.pollLast().text)
        }
    }

    fun toList(): List<ScoredText> =
        ArrayList<ScoredText>(ranked.size).apply {
            ranked.forEach { entry ->
                add(
                    ScoredText(
                        text = entry.text,
                        score = entry.score,
                    ),
                )
            }
        }
}
