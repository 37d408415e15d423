/*
 * Builds a syllable trie from apostrophe-separated readings and finds the keys whose reading fits
 * an input that may shorten each syllable to a leading prefix. matches follows any locked
 * syllables first, then walks the rest breadth-first, emitting a node's keys only once the whole
 * input is consumed, along with how many input characters each syllable took.
 */
package com.zenletra.ime

import java.util.ArrayDeque

class PinyinReadingMatcher(readings: List<Pair<String, String>>) {
    private class Node(val syllable: String = "", val label: String = "") {
        val children = linkedMapOf<String, Node>()
        val keys = mutableListOf<String>()
        /**
         * Digit form used for numeric matching; empty on the root.
         */
        val digits = if (syllable.isEmpty()) "" else t9SyllableDigits(syllable)
    }

    data class Match(
        val key: String,
        val label: String,
        val lengths: List<Int>,
    )

    private val root = Node()

    init {
        readings.forEach { (key, reading) ->
            val syllables = reading.split("'")
            // Readings with an empty syllable or any character outside a–z are skipped.
            if (syllables.any { it.isEmpty() || it.any { char -> char !in 'a'..'z' } }) return@forEach
            var node = root
            syllables.forEach { syllable ->
                node = node.children.getOrPut(syllable) {
                    Node(syllable, if (node.label.isEmpty()) syllable else "${node.label}'$syllable")
                }
            }
            node.keys += key
        }
    }

    fun matches(
        input: String,
        numeric: Boolean = false,
        locked: List<String> = emptyList(),
        lockedLengths: List<Int> = emptyList(),
    ): List<Match> {
        data class State(val node: Node, val offset: Int, val lengths: List<Int>)

        if (input.isEmpty() || input.startsWith("'") || input.contains("''")) return emptyList()

        var node = root
        var offset = 0
        val prefix = ArrayList<Int>()
        locked.forEachIndexed { index, syllable ->
            node = node.children[syllable] ?: return emptyList()
            val value = if (numeric) node.digits else syllable
            // The length is the given one or else the full syllable, capped by the remaining
            // input; an out-of-range length or a mismatch rejects the whole call.
            val length = lockedLengths.getOrNull(index)?.coerceAtMost(input.length - offset) ?: value.length.coerceAtMost(input.length - offset)
            if (length <= 0 || length > value.length || !input.startsWith(value.take(length), offset)) return emptyList()
            prefix += length
            offset += length
            // As in the walk below, an apostrophe after a locked syllable is a separator.
            if (input.getOrNull(offset) == '\'') offset++
        }
        // Breadth-first walk over the trie, trying every prefix length of each child's syllable.
        val queue = ArrayDeque<State>()
        // Node has no equals override, so states are deduplicated by node identity and offset, and
        // only the first length split to reach a pair is kept.
        val seen = HashSet<Pair<Node, Int>>()
        val results = mutableListOf<Match>()
        queue += State(node, offset, prefix)
        while (queue.isNotEmpty()) {
            val state = queue.removeFirst()
            if (!seen.add(state.node to state.offset)) continue
            if (state.offset == input.length) {
                state.node.keys.forEach { results += Match(it, state.node.label, state.lengths) }
                continue
            }
            state.node.children.values.forEach { child ->
                val value = if (numeric) child.digits else child.syllable
                var maxPrefix = 0
                while (maxPrefix < value.length && state.offset + maxPrefix < input.length &&
                    value[maxPrefix] == input[state.offset + maxPrefix]
                ) {
                    maxPrefix++
                }
                // Every prefix length is tried. For input "x'a" against reading "xi'an", "xi"
                // takes 1 and the apostrophe moves the offset to 2. "an" then takes 1 and reaches
                // offset 3, giving lengths [1, 1].
                for (length in maxPrefix downTo 1) {
                    val next = state.offset + length + if (input.getOrNull(state.offset + length) == '\'') 1 else 0
                    queue += State(child, next, state.lengths + length)
                }
            }
        }
        return results
    }
}
