package com.zenletra.ime

class PinyinEngine {
    fun canonicalPinyinLabel(raw: String): String {
        // Labels from the static dictionary win over the memo and are never copied into it.
        staticDictionaryCache?.labels?.get(raw)?.let { return it }
        return canonicalLabelCache[raw] ?: run {
            val value = computeCanonicalPinyinLabel(raw)
            // The memo stops growing at 4096 entries with no eviction, so later new labels are
            // recomputed on every call.
            if (canonicalLabelCache.size < 4096) {
                canonicalLabelCache[raw] = value
            }
            value
        }
    }

    private fun computeCanonicalPinyinLabel(raw: String): String {
        val stripped = normalizedLookupInput(raw)
        if (stripped.isBlank()) return ""
        val syllablesInLabel = stripped.split("'")
        // With several non-empty segments the typed apostrophes are kept; each segment that cannot
        // be split into known syllables stays as typed.
        if (syllablesInLabel.size > 1 && syllablesInLabel.none { it.isBlank() }) {
            if (syllablesInLabel.all { isKnownPinyinSyllable(it) }) return stripped
            return syllablesInLabel.flatMap { segmentKnownSyllables(it) ?: listOf(it) }.joinToString("'")
        }
        // Empty segments or a single segment: drop the separators and segment afresh.
        val joined = stripped.replace("'", "")
        // Equality means the input had no apostrophes, so a known syllable is returned as it is;
        // "xi'" instead goes through segmentation.
        if (stripped == joined && isKnownPinyinSyllable(joined)) return joined
        return segmentKnownSyllables(joined)?.joinToString("'") ?: stripped
    }

    // Static dictionary cache.
    private var staticDictionaryCache: StaticDictionary? = null

    internal lateinit var lexicon: PinyinLexicon

    // Memoised canonical labels, bounded at 4096 entries.
    private val canonicalLabelCache = HashMap<String, String>()

    // Per-query memo of reading matches; null outside a composition.
    private var activeScoring: CompositionQuery? = null

    private fun knownSyllableSegmentations(input: String): List<List<String>> {
        class Segmentation(val parts: List<String>, val score: Int)

        if (input.isBlank()) return emptyList()
        // Entries without a vowel are excluded. Longest-first, then alphabetical, order keeps ties
        // deterministic.
        val known = (syllables.keys + lexicon.pinyinSyllables)
            .filter { value -> value.any { it in "aeiouv" } }
            .distinct()
            .sortedWith(
                compareByDescending<String> { it.length }
                    .thenBy { it }
            )
        // Bounded beam: keep only the best scored paths at each endpoint.
        val beams = Array(input.length + 1) { mutableListOf<Segmentation>() }
        beams[0].add(Segmentation(emptyList(), 0))
        for (start in input.indices) {
            // Positions that no path reaches are skipped.
            if (beams[start].isEmpty()) continue
            known.forEach { value ->
                if (!input.startsWith(value, start)) return@forEach
                val end = start + value.length
                val vocabularyCount = directCandidates(value).distinct().size.coerceAtMost(16)
                // Longer syllables dominate the score; the vocabulary count breaks ties.
                val score = value.length * value.length * 100 + vocabularyCount
                beams[start].forEach { path ->
                    val candidate = Segmentation(path.parts + value, path.score + score)
                    // Identical part lists reaching the same endpoint are kept once.
                    if (beams[end].none { it.parts == candidate.parts }) beams[end].add(candidate)
                }
                beams[end].sortWith(
                    compareByDescending<Segmentation> { it.score }.thenBy { it.parts.size }
                )
                if (beams[end].size > 128) beams[end].subList(128, beams[end].size).clear()
            }
        }
        // A whole-input syllable comes first.
        val whole = if (isKnownPinyinSyllable(input)) listOf(input) else null
        // Single-part paths equal to the input are dropped so the syllable is not listed twice.
        // The result is empty when neither a syllable nor a full segmentation covers the input.
        return (listOfNotNull(whole) + beams[input.length]
            .filterNot { it.parts.size == 1 && it.parts.firstOrNull() == input }
            .sortedWith(
                compareByDescending<Segmentation> { it.score }
                    .thenBy { it.parts.size }
            )
            .map { it.parts }).distinct().take(32)
    }

    private fun matchingReadings(
        input: String,
        numeric: Boolean = false,
        locked: List<String> = emptyList(),
        lockedLengths: List<Int> = emptyList()
    ): List<PinyinReadingMatcher.Match> {
        // The memo key holds every argument, so calls differing only in locks or mode never share
        // results.
        val identity = listOf(
            input,
            numeric.toString(),
            locked.joinToString("'"),
            lockedLengths.joinToString(",")
        ).joinToString("|")
        activeScoring?.readings?.get(identity)?.let { return it }
        // Overlay matches come first, so distinctBy keeps the overlay entry when both sources hold
        // the same key and lengths.
        val read = overlayIndex().readings.matches(input, numeric, locked, lockedLengths) +
            staticDictionary().index.readings.matches(input, numeric, locked, lockedLengths)
        val matches = read
            .distinctBy { it.key to it.lengths }
            .sortedWith(
                compareBy<PinyinReadingMatcher.Match> {
                    // False sorts first: exact spellings, or exact T9 signatures in numeric mode,
                    // lead.
                    val spelled = it.label.replace("'", "")
                    (if (numeric) t9Signature(spelled) else spelled) != input.replace("'", "")
                }
                    .thenBy { directCandidates(it.key).isEmpty() }
                    .thenByDescending { directCandidates(it.key).distinct().size }
                    .thenBy { it.lengths.size }
                    .thenBy { it.key.length }
            )
        activeScoring?.readings?.put(identity, matches)
        return matches
    }

    private fun dictionaryReadingGroups(
        input: String,
        context: String,
        numeric: Boolean = false,
        locked: List<String> = emptyList(),
        lockedLengths: List<Int> = emptyList()
    ): List<PinyinCandidateGroup> =
        matchingReadings(input, numeric, locked, lockedLengths)
            .groupBy { it.label }
            .asSequence()
            .mapNotNull { (label, matches) ->
                val words = (directCandidatesForKeys(matches.map { it.key }.distinct()) +
                    directCandidatesForLabel(label))
                    .distinct()
                    .retainSingleHanInventory()
                // Groups without words are dropped before the cap, so up to 32 non-empty groups
                // are built lazily.
                if (words.isEmpty()) null
                else PinyinCandidateGroup(
                    label,
                    words,
                    input.length,
                    matches.first().lengths
                )
            }
            .take(32)
            .toList()

    /** Preserve typed syllable boundaries when dictionary correction fails. */
    private fun syntheticPrefixGroups(
        input: String,
        context: String,
        numeric: Boolean = false,
        locked: List<String> = emptyList(),
        lockedLengths: List<Int> = emptyList()
    ): List<PinyinCandidateGroup> {
        class Path(val parts: List<String>, val lengths: List<Int>, val missing: Int)

        // A leading apostrophe, doubled apostrophes or more than 96 characters produce no groups.
        if (input.isEmpty() || input.length > 96 || input.startsWith("'") || input.contains("''")) return emptyList()
        val entries = (syllables.keys + lexicon.pinyinSyllables).filter { entry ->
            entry.isNotEmpty() && entry.all { it in 'a'..'z' } && entry.any { it in "aeiouv" }
        }.map { it to if (numeric) t9Signature(it) else it }
        val lockLengths = t9LockLengths(locked, lockedLengths)
        // The locked syllables occupy the first span; clamping keeps the start inside the beam
        // array.
        val start = minOf(lockLengths.sum(), input.length)
        val beams = Array(input.length + 1) { mutableListOf<Path>() }
        beams[start].add(Path(locked, lockLengths, 0))
        for (position in start until input.length) {
            if (beams[position].isEmpty()) continue
            entries.forEach { (label, signature) ->
                var consumed = 0
                while (consumed < signature.length && position + consumed < input.length &&
                    signature[consumed] == input[position + consumed]
                ) consumed++
                // Try every matched prefix length, longest first; a following
                // apostrophe is consumed together with the span.
                for (length in consumed downTo 1) {
                    // The index stays below input.length when an apostrophe is found, so next
                    // never exceeds it.
                    val separator = if (input.getOrNull(position + length) == '\'') 1 else 0
                    val next = position + length + separator
                    val target = beams[next]
                    beams[position].forEach { path ->
                        target += Path(
                            path.parts + label,
                            path.lengths + length,
                            path.missing + signature.length - length
                        )
                    }
                    target.sortWith(
                        compareBy<Path> { it.missing }
                            .thenBy { it.parts.size }
                    )
                    if (target.size > 32) target.subList(32, target.size).clear()
                }
            }
        }
        // Only paths that cover the whole input remain.
        return beams.last().distinctBy { it.parts }.mapNotNull { path ->
            val label = path.parts.joinToString("'")
            val words = candidatesForPinyinGroup(label, label, context, compose = true)
            if (words.isEmpty()) null
            else PinyinCandidateGroup(label, words, input.length, path.lengths)
        }
    }

    /**
     * Synthetic groups are built only when the dictionary yields none.
     */
    private fun mixedPinyinGroups(input: String, context: String): List<PinyinCandidateGroup> =
        dictionaryReadingGroups(input, context).ifEmpty { syntheticPrefixGroups(input, context) }

}
