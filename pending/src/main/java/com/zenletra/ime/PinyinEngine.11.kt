package com.zenletra.ime

// This file holds one section of the PinyinEngine class. It covers contextual evidence gathering,
// decoding of pinyin strings into syllables, candidate generation and ranking, fuzzy pinyin
// matching, edit-distance checks, and a companion helper that builds a continuation index.
// Members declared in other sections of the class that this code uses:
//   val syllables: Map<String, String>
//   private val next: Map<String, List<String>>
//   private fun segmentKnownSyllables(input: String): List<String>?
//   fun canonicalPinyinLabel(raw: String): String
//   private fun isCombinableSyllable(value: String): Boolean
//   private fun fitsSyllableSpan(word: String, count: Int): Boolean
//   private fun compositionScorer(context: String): CompositionTransitionScorer
//   private fun staticDictionary(): StaticDictionary
//   private fun overlayIndex(): LookupIndex
//   private fun compactKeys(value: String): List<String>
//   private fun exactPhraseContinuations(prefix: String): List<String>
//   private fun directCandidates(key: String): List<String>
//   private val commonHomophones: Map<String, List<String>>
//   private class ContextEvidence(...)
private const val CONTEXTUAL_MATCH_TARGET = 24

class PinyinEngine {
    private var onlineCache = mapOf<String, List<String>>()
    private var learnedAssociations = mapOf<String, List<String>>()
    private lateinit var contextModel: LocalContextModel

    private data class DecodePath(
        val text: String,
        val syllables: Int
    )

    private fun contextualEvidence(
        key: String,
        context: String,
        allowOnlineFallback: Boolean,
        requiredFirstCandidates: Set<String>? = null,
        collectHits: Boolean = false
    ): ContextEvidence {
        val hanContext = contiguousHanSuffix(context, 8)
        val doubleContext = compositionContext(context)
        val hits = if (collectHits) ArrayList<AssociationHit>() else null
        val seen = if (collectHits) hashSetOf<String>() else null
        var firstStrong: List<String>? = null
        var firstStrongLength = -1
        val basic = ArrayList<String>()
        var offset = 0
        /**
         * Suffixes run from the whole key down to its last code point, so longer context is
         * queried first.
         */
        while (offset < key.length) {
            val suffix = key.substring(offset)
            val suffixLength = suffix.codePointCount(0, suffix.length)
            // An all-Han suffix reads learned associations only when the composition context ends
            // with it.
            val personal = if (isEntirelyHan(suffix) && !doubleContext.endsWith(suffix)) {
                emptyList()
            } else {
                learnedAssociations[suffix] ?: emptyList()
            }
            // Once enough words are seen, other context lengths stop querying external sources
            val stopExternal = hits != null && firstStrongLength >= 0 &&
                seen!!.size >= CONTEXTUAL_MATCH_TARGET && suffixLength != firstStrongLength
            val online = if (stopExternal || !allowOnlineFallback) emptyList() else onlineCache[suffix] ?: emptyList()
            val dictionary = if (stopExternal) emptyList() else next[suffix] ?: emptyList()
            // The model is asked only for suffixes of the last eight contiguous Han characters.
            val model = if (stopExternal || suffix.length > hanContext.length || !hanContext.endsWith(suffix)) {
                emptyList()
            } else contextModel.exactSuggestions(suffix)
            val phrase = if (stopExternal) emptyList() else exactPhraseContinuations(suffix)
            if (hits == null) {
                // firstStrong is fixed at the first suffix where any source holds a required
                // candidate, even if the personal list holds none of them.
                if (requiredFirstCandidates != null && firstStrong == null &&
                    (personal + online + dictionary + model + phrase).any(requiredFirstCandidates::contains)
                ) {
                    firstStrong = personal.filter(requiredFirstCandidates::contains)
                }
                basic.addAll(personal)
                basic.addAll(online)
                basic.addAll(dictionary)
                basic.addAll(model)
                basic.addAll(phrase)
            } else {
                val beforeHits = hits.size
                val strong = recordContextualEvidence(
                    hits,
                    suffixLength,
                    seen,
                    AssociationSource.PERSONAL,
                    personal
                ) or recordContextualEvidence(hits, suffixLength, seen, AssociationSource.ONLINE, online) or
                    recordContextualEvidence(hits, suffixLength, seen, AssociationSource.DICTIONARY, dictionary) or
                    recordContextualEvidence(hits, suffixLength, seen, AssociationSource.MODEL, model) or
                    recordContextualEvidence(hits, suffixLength, seen, AssociationSource.PHRASE, phrase)
                if (strong && firstStrongLength < 0) firstStrongLength = suffixLength
                // External words go into seen only at the first strong length, while personal
                // words always do, so only that length's external hits count toward the target.
                if (suffixLength == firstStrongLength) {
                    for (index in beforeHits until hits.size) {
                        val hit = hits[index]
                        if (hit.source != AssociationSource.PERSONAL) seen!!.add(hit.text.trim())
                    }
                }
            }
            // Step by code point so a surrogate pair is never split into two suffixes.
            offset += Character.charCount(key.codePointAt(offset))
        }
        return ContextEvidence(basic, firstStrong ?: emptyList(), hits ?: emptyList())
    }

    private fun recordContextualEvidence(
        hits: ArrayList<AssociationHit>,
        contextLength: Int,
        seen: HashSet<String>?,
        source: AssociationSource,
        words: List<String>
    ): Boolean {
        var externalStrongEvidence = false
        words.forEachIndexed { rank, word ->
            if (word.isBlank()) return@forEachIndexed
            hits.add(AssociationHit(word, contextLength, source, rank))
            if (source == AssociationSource.PERSONAL) {
                seen?.add(word.trim())
            } else {
                externalStrongEvidence = true
            }
        }
        // True only when a non-blank word came from a non-personal source; personal words alone
        // never set the strong context length.
        return externalStrongEvidence
    }

    private fun associationKey(context: String): String {
        val clean = context.filterNot { it.isISOControl() || it.isWhitespace() }
        val takeChars = 48
        // Keeps the last 48 code points, e.g. 50 cleaned code points drop the first 2.
        val drop = (clean.codePointCount(0, clean.length) - takeChars).coerceAtLeast(0)
        return clean.substring(clean.offsetByCodePoints(0, drop))
    }

    private fun decode(input: String): String? {
        // paths[i] holds the best decoding of input[0, i), or null if no syllable keys reach i.
        val paths = arrayOfNulls<DecodePath>(input.length + 1)
        paths[0] = DecodePath("", 0)
        // Only keys containing a vowel can form a syllable; with longest first, ties keep the
        // longer key.
        val sortedKeys = syllables.keys
            .filter { key -> key.any { it in "aeiouv" } }
            .sortedByDescending { it.length }
        for (position in input.indices) {
            val current = paths[position] ?: continue
            for (key in sortedKeys) {
                if (!input.startsWith(key, startIndex = position)) continue
                val nextPosition = position + key.length
                val candidate = DecodePath(
                    text = current.text + syllables.getValue(key),
                    syllables = current.syllables + 1
                )
                val best = paths[nextPosition]
                // Prefer fewer syllables, then the longer decoded text
                val take = best == null ||
                    candidate.syllables < best.syllables ||
                    (candidate.syllables == best.syllables && candidate.text.length > best.text.length)
                if (take) paths[nextPosition] = candidate
            }
        }
        // Null when the input cannot be fully covered or decodes to empty text.
        return paths[input.length]?.text?.takeIf { it.isNotEmpty() }
    }

    private fun decodeCandidates(input: String, context: String): List<String> {
        if (input.isBlank()) return emptyList()
        val scoreTransition = compositionScorer(context)
        // A descending list of every compact key length, not a single maximum.
        val maxKeyLength = (
            staticDictionary().index.compactLengths + overlayIndex().compactLengths
            ).distinct().sortedDescending()
        val maxPaths = 64
        val maxTopPaths = 64
        val maxTransitions = 64
        val lattices = Array<List<ScoredText>>(input.length + 1) { emptyList() }
        lattices[0] = listOf(ScoredText("", 0))
        for (position in input.indices) {
            val current = lattices[position]
            if (current.isEmpty()) continue
            for (length in maxKeyLength) {
                if (length == 0 || position + length > input.length) continue
                val key = input.substring(position, position + length)
                val compactDictionaryKeys = compactKeys(key)
                if (compactDictionaryKeys.isEmpty() && !isCombinableSyllable(key)) continue
                val segments = segmentKnownSyllables(key)
                val span = segments?.size
                val direct = compactDictionaryKeys
                    .flatMap { compactKey ->
                        val labelSpan = canonicalPinyinLabel(compactKey).split("'").size
                        directCandidates(compactKey)
                            .filter { candidate -> fitsSyllableSpan(candidate, labelSpan) }
                    }
                val fallback = (if (isCombinableSyllable(key)) {
                    listOfNotNull(syllables[key]) + (commonHomophones[key] ?: emptyList())
                } else emptyList())
                    .filter { candidate -> span == null || fitsSyllableSpan(candidate, span) }
                val words = (direct + fallback).distinct().take(maxTransitions)
                // Longer spans gain quadratically, e.g. a 4-char key scores 4800 with dictionary
                // keys and 1600 without; rank then subtracts 1 per position.
                val base = key.length * key.length * if (compactDictionaryKeys.isNotEmpty()) 300 else 100
                val top = StableTextTopK(maxTopPaths)
                // Paths already at the target position compete with the new ones, so earlier spans
                // are not overwritten.
                for (path in lattices[position + length]) top.offer(path.text, path.score)
                words.forEachIndexed { rank, word ->
                    if (word.isBlank()) return@forEachIndexed
                    for (path in current) {
                        top.offer(
                            path.text + word,
                            path.score + base - rank + scoreTransition(path.text, word)
                        )
                    }
                }
                lattices[position + length] = top.toList()
            }
            // Prune before this position is extended on the next pass: unique texts, highest score
            // first, longer text on ties, at most 64.
            lattices[position + 1] = lattices[position + 1].distinctBy { it.text }
                .sortedWith(compareByDescending<ScoredText> { it.score }.thenByDescending { it.text.length })
                .take(maxPaths)
        }
        return lattices[input.length]
            .sortedWith(compareByDescending<ScoredText> { it.score }.thenByDescending { it.text.length })
            .map { it.text }
            .distinct()
            .take(6)
    }

    private fun decodeFuzzy(input: String): String? {
        val replacements = listOf(
            "zh" to "z", "ch" to "c", "sh" to "s", "ang" to "an", "eng" to "en",
            "zong" to "zhong", "zhu" to "zu", "cuo" to "chuo", "si" to "shi"
        )
        // Each replacement is applied alone to every occurrence; the first variant that decodes
        // wins, and the unchanged input is never tried.
        for ((from, to) in replacements) {
            val variant = input.replace(from, to)
            if (variant != input) decode(variant)?.let { return it }
        }
        return null
    }

    private fun editDistanceAtMostOne(left: String, right: String): Boolean {
        if (kotlin.math.abs(left.length - right.length) > 1) return false
        if (left == right) return true
        // Equal lengths allow one substitution or one swap of adjacent characters, e.g. "ab" vs
        // "ba".
        if (left.length == right.length) {
            val diff = left.indices.count { left[it] != right[it] }
            if (diff <= 1) return true
            for (index in 0 until left.lastIndex) {
                if (left[index] == right[index + 1] && left[index + 1] == right[index]) {
                    val untouched = left.indices.filter { it != index && it != index + 1 }
                    if (untouched.all { left[it] == right[it] }) return true
                }
            }
            return false
        }
        // Unequal lengths allow one insertion into the shorter string; an extra trailing character
        // still ends with true.
        val (shorter, longer) = if (left.length < right.length) left to right else right to left
        var previous = 0
        var skipped = false
        var offset = 0
        while (offset < shorter.length && previous < longer.length) {
            if (shorter[offset] == longer[previous]) {
                offset += 1
                previous += 1
            } else if (skipped) {
                return false
            } else {
                skipped = true
                previous += 1
            }
        }
        return true
    }

    private companion object {
        private fun buildContinuationIndex(phrases: Sequence<String>): Map<String, List<String>> {
            val result = HashMap<String, MutableList<String>>()
            phrases
                .filter { it.length > 1 }
                .distinct()
                .forEach { phrase ->
                    val longestPrefix = minOf(phrase.length, 49)
                    // Prefixes run from 1 to 48 chars and stop before the end, so a continuation
                    // is never empty, e.g. "ABC" gives "A" to "BC" and "AB" to "C".
                    for (prefixLength in 1 until longestPrefix) {
                        // Skip a cut between a high and low surrogate so neither part holds half a
                        // code point.
                        if (phrase[prefixLength - 1].isHighSurrogate() &&
                            phrase[prefixLength].isLowSurrogate()
                        ) continue
                        val continuation = phrase.drop(prefixLength)
                        val bucket = result.getOrPut(phrase.take(prefixLength)) { ArrayList() }
                        // Each prefix keeps its first 12 distinct continuations in phrase order.
                        if (bucket.size < 12 && continuation !in bucket) bucket.add(continuation)
                    }
                }
            return result
        }
    }
}
