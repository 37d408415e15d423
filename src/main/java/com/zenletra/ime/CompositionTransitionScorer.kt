/*
 * Scores a word following a composition prefix by adding two ranks. The first is how much the word
 * raises the rank of the prefix within the table built for the stored context. The second is the
 * word's rank in the table built for the context followed by the prefix. index builds and caches
 * each table, and invoke computes one score from them. prepare captures the context table, the
 * prefix's rank and the transition table once, so Prepared.score can rate many words for the same
 * prefix.
 */
package com.zenletra.ime

fun compositionContext(text: String): String =
    contiguousHanSuffix(text, 48)

class CompositionTransitionScorer(
    context: String,
    private val continuations: (String) -> List<String>,
) {
    private val origin = compositionContext(context)
    private val scores = LinkedHashMap<String, Map<String, Int>>()

    private fun index(history: String): Map<String, Int> {
        val key = compositionContext(history)
        // An empty key returns an empty map without calling continuations or caching anything.
        if (key.isEmpty()) return emptyMap()
        scores[key]?.let { return it }
        val built = mutableMapOf<String, Int>()
        // Only the first 64 continuations are read, and a later position lowers the rank. Skipped
        // candidates still use up a position. At position 10, the complete word scores 54 and each
        // shorter prefix scores 27.
        continuations(key).take(64).forEachIndexed { index, word ->
            if (word.length !in 1..18 || !word.isEntirelyHan()) return@forEachIndexed
            var end = 0
            // Every code-point prefix of a candidate is scored; complete words rank higher than partial ones.
            while (end < word.length) {
                // Stepping by code point keeps surrogate pairs whole.
                end += Character.charCount(word.codePointAt(end))
                val prefix = word.take(end)
                val rank = if (end == word.length) {
                    64 - index
                } else {
                    32 - index / 2
                }
                built[prefix] = maxOf(built[prefix] ?: 0, rank)
            }
        }
        val index = built.toMap()
        scores[key] = index
        // Cache order is insertion order and hits don't refresh it, so past 512 keys the oldest
        // inserted table is dropped.
        if (scores.size > 512) scores.remove(scores.keys.first())
        return index
    }

    fun prepare(prefix: String): Prepared {
        val original = index(origin)
        return Prepared(
            root = original,
            rootBefore = original[prefix] ?: 0,
            transition = if (prefix.isEmpty()) emptyMap() else index("$origin$prefix"),
        )
    }

    operator fun invoke(prefix: String, word: String): Int {
        val original = index(origin)
        val gain = (original[prefix + word] ?: 0) - (original[prefix] ?: 0)
        val next = if (prefix.isEmpty()) 0 else index("$origin$prefix")[word] ?: 0
        return gain + next
    }

    class Prepared(
        private val root: Map<String, Int>,
        private val rootBefore: Int,
        private val transition: Map<String, Int>,
    ) {
        fun score(word: String, combined: String): Int =
            (root[combined] ?: 0) - rootBefore + (transition[word] ?: 0)
    }
}
