package com.zenletra.ime

import android.content.Context

class PinyinEngine(
    context: Context,
    loadCoreDictionaries: Boolean = true,
    private var learned: Map<String, List<String>> = emptyMap()
) {
    class LookupIndex internal constructor(
        val keys: Array<String>,
        val compact: Map<String, IntArray>,
        val initials: Map<String, IntArray>,
        val reading: PinyinReadingMatcher,
        val t9: Map<String, IntArray>,
        val t9Lengths: List<Int>,
        val sortedCompact: List<String>,
        val shortPrefixes: Map<String, IntArray>
    ) {
        /**
         * Compares by reference, so only indexes built from the same backing objects match.
         * t9Lengths, sortedCompact and shortPrefixes are not compared.
         */
        fun sharesBackingFrom(other: LookupIndex): Boolean =
            keys === other.keys &&
                compact === other.compact &&
                initials === other.initials &&
                reading === other.reading &&
                t9 === other.t9

        fun words(postings: IntArray?): List<String> = postings?.map { keys[it] } ?: emptyList()
    }

    private data class PinyinContinuationState(
        val incarnationId: Long,
        val requestId: Long,
        val input: String,
        val dictionary: StaticDictionary,
        val results: List<String>,
        val approximate: Boolean
    )

    val lexicon = PinyinLexicon(context)
    private val combinationCache = EstimatedByteLruCache<Pair<String, String>, List<ScoredText>>(maxBytes = 512 * 1024, maxEntries = 256)
    private var remotePhrases: Map<String, List<String>> = emptyMap()
    private var continuationCache: Map<String, List<String>>? = null
    private var overlayIndexCache: LookupIndex? = null

    private fun mergeIndexedKeys(overlay: List<String>, base: List<String>): List<String> = when {
        overlay.isEmpty() -> base
        base.isEmpty() -> overlay
        else -> (overlay + base).distinct()
    }

    private fun buildLookupIndex(keys: List<String>, labels: Map<String, String>): LookupIndex {
        // Phrase keys come first; the remaining entries are bare syllables.
        val allKeys = (keys + syllables.keys).distinct().toTypedArray()
        val compact = HashMap<String, IntPostingBuilder>()
        val initials = HashMap<String, IntPostingBuilder>()
        val t9 = HashMap<String, IntPostingBuilder>()
        val shortPrefixes = HashMap<String, IntPostingBuilder>()
        allKeys.forEachIndexed { index, key ->
            val isPhraseKey = index < keys.size
            // Bare syllables are only T9-indexed when they contain a vowel.
            if (isPhraseKey || key.any { it in "aeiouv" }) {
                t9.getOrPut(t9Signature(key)) { IntPostingBuilder() }.add(index)
            }
            if (isPhraseKey) {
                val compactKey = key.replace("'", "")
                compact.getOrPut(compactKey) { IntPostingBuilder() }.add(index)
                // getValue throws if a phrase key has no entry in labels. Example: label "ni'hao"
                // gives initials key "nh".
                val initialsKey = labels.getValue(key).split("'").joinToString("") { it.take(1) }
                initials.getOrPut(initialsKey) { IntPostingBuilder() }.add(index)
                // Each phrase key is posted under its first one to four letters. Example: "nihao"
                // goes under "n", "ni", "nih" and "niha".
                for (length in 1..minOf(4, compactKey.length)) {
                    shortPrefixes.getOrPut(compactKey.take(length)) { IntPostingBuilder(32) }.add(index)
                }
            }
        }
        val readings = allKeys
            .map { key -> key to (labels[key] ?: canonicalPinyinLabel(key)) }
            .filter { (_, label) -> label.split("'").all { isCombinableSyllable(it) } }
        val matcher = PinyinReadingMatcher(readings)
        val t9Lengths = (compact.keys.map { it.length } + syllables.keys.map { it.length })
            .distinct()
            .sortedDescending()
        return LookupIndex(
            allKeys,
            compact.mapValues { it.value.build() },
            initials.mapValues { it.value.build() },
            matcher,
            t9.mapValues { it.value.build() },
            t9Lengths,
            compact.keys.sorted(),
            shortPrefixes.mapValues { it.value.build() }
        )
    }

    private fun prefixPhraseKeys(prefix: String): Sequence<String> {
        fun matches(value: String, index: LookupIndex): Sequence<String> {
            // Prefixes of up to four letters are answered from shortPrefixes. An empty prefix has
            // no entry there, so it yields nothing.
            if (value.length <= 4) return index.words(index.shortPrefixes[value]).asSequence()
            val sortedCompact = index.sortedCompact
            val found = sortedCompact.binarySearch(value)
            // A miss returns -(insertion point) - 1. Example: -3 gives start 2, the first key not
            // below value.
            val start = if (found < 0) -found - 1 else found
            // sortedCompact is sorted, so every key with this prefix sits in one run from start,
            // and takeWhile stops at the first that doesn't match.
            return sortedCompact.subList(start, sortedCompact.size).asSequence()
                .takeWhile { it.startsWith(value) }
                .flatMap { index.words(index.compact[it]).asSequence() }
        }
        // Overlay matches come first. After de-duplication, keys are ranked by source, then
        // weight, shorter length and text, and at most 32 are returned.
        return (matches(prefix, overlayIndex()) + matches(prefix, staticDictionary().index))
            .distinct()
            .sortedWith(
                compareBy<String> { t9SourceRank(it) }
                    .thenByDescending { phraseWeight(it) }
                    .thenBy { it.length }
                    .thenBy { it }
            )
            .take(32)
    }

    /**
     * Builds every string one edit away. Example: for a 3-letter input that is 3 deletions, 78
     * substitutions, 2 transpositions and 104 insertions. The LinkedHashSet keeps first-seen order
     * and drops duplicates.
     */
    private fun nearbyPhraseKeys(input: String): List<String> {
        val keys = LinkedHashSet<String>()
        fun add(candidate: String) {
            keys.addAll(compactKeys(candidate))
        }
        for (index in input.indices) {
            // Deletion.
            add(input.removeRange(index, index + 1))
            // Substitution.
            for (letter in 'a'..'z') {
                add(input.substring(0, index) + letter + input.substring(index + 1))
            }
            // Transposition with the following character.
            if (index + 1 < input.length) {
                add(input.substring(0, index) + input[index + 1] + input[index] + input.substring(index + 2))
            }
        }
        // Insertion.
        for (index in 0..input.length) {
            for (letter in 'a'..'z') {
                add(input.substring(0, index) + letter + input.substring(index))
            }
        }
        return keys.toList()
    }

    private fun inputCandidates(input: String): List<String> =
        if ('\'' in input) {
            // An apostrophe marks explicit syllable boundaries, so the input is looked up as one
            // label instead of being expanded.
            directCandidatesForLabel(canonicalPinyinLabel(input))
        } else {
            directCandidatesForKeys((listOf(input) + compactKeys(input)).distinct())
        }

    /**
     * A static dictionary weight wins. Otherwise bundled or everyday phrases get 500 and anything
     * else gets 0.
     */
    internal fun phraseWeight(label: String): Double =
        staticDictionary().weights[label]
            ?: if (bundledPhrases.containsKey(label) ||
                lexicon.everydayPinyinPhrases.containsKey(label) ||
                lexicon.everydayPinyinPhrases.containsKey(label.replace("'", ""))
            ) 500.0 else 0.0

    private fun exactPhraseContinuations(prefix: String): List<String> {
        // Built once and reused until replaceRemotePhrases clears it. Keys starting with "@t9:"
        // are left out.
        val continuations = continuationCache ?: buildContinuationIndex(
            (learned.keys + remotePhrases.keys).asSequence()
                .filterNot { it.startsWith("@t9:") }
                .sortedWith(
                    compareBy<String> { t9SourceRank(it) }
                        .thenByDescending { phraseWeight(it) }
                        .thenBy { it.length }
                        .thenBy { it }
                )
                .flatMap { key ->
                    ((learned[key] ?: emptyList()) + (remotePhrases[key] ?: emptyList())).asSequence()
                }
        ).also { continuationCache = it }
        val staticContinuations = staticDictionary().continuations()
        // Learned and remote continuations come before static ones, capped at 12.
        return ((continuations[prefix] ?: emptyList()) + (staticContinuations[prefix] ?: emptyList()))
            .distinct()
            .take(12)
    }

    /**
     * A lower rank sorts first: learned, then remote, then bundled.
     */
    internal fun t9SourceRank(key: String): Int = when {
        learned.containsKey(key) -> 0
        remotePhrases.containsKey(key) -> 1
        bundledPhrases.containsKey(key) -> 2
        else -> 3
    }

    /**
     * Several syllables can share a signature, so the first in the syllables iteration order wins.
     */
    private fun t9ExactSyllable(digits: String): String? =
        syllables.entries.firstOrNull { t9Signature(it.key) == digits }?.value

    private fun t9HeadSyllable(digits: String): String? =
        syllables.entries.firstOrNull { entry ->
            val signature = t9Signature(entry.key)
            // One-digit signatures are skipped as heads.
            signature.length >= 2 && digits.startsWith(signature)
        }?.value

    private fun directCandidates(key: String): List<String> = directCandidatesForKeys(listOf(key))

    /**
     * Source order decides candidate order: learned first, homophones last.
     */
    private fun directCandidatesForKeys(keys: List<String>): List<String> =
        (keys.flatMap { learned[it] ?: emptyList() } +
            keys.flatMap { remotePhrases[it] ?: emptyList() } +
            keys.flatMap { bundledPhrases[it] ?: emptyList() } +
            keys.flatMap { lexicon.everydayPinyinPhrases[it] ?: emptyList() } +
            keys.flatMap { lexicon.phraseLexicon[it] ?: emptyList() } +
            keys.mapNotNull { syllables[it] } +
            keys.flatMap { commonHomophones[it] ?: emptyList() })
            .filter { isChineseCompositionCandidate(it) }

    private val commonHomophones: Map<String, List<String>>
        get() = lexicon.commonHomophones

    /**
     * Characters outside a to z are dropped. Example: "ni'hao" gives "64426".
     */
    internal fun t9Signature(pinyin: String): String =
        pinyin.mapNotNull { char ->
            when (char.lowercaseChar()) {
                in "abc" -> '2'
                in "def" -> '3'
                in "ghi" -> '4'
                in "jkl" -> '5'
                in "mno" -> '6'
                in "pqrs" -> '7'
                in "tuv" -> '8'
                in "wxyz" -> '9'
                else -> null
            }
        }.joinToString("")

    /**
     * The overlay index, continuations and combinations all depend on remotePhrases, so all three
     * caches are reset.
     */
    fun replaceRemotePhrases(phrases: Map<String, List<String>>) {
        remotePhrases = phrases
        overlayIndexCache = null
        continuationCache = null
        combinationCache.clear()
    }
}
