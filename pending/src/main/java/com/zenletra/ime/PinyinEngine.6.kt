package com.zenletra.ime

class PinyinEngine internal constructor(lexicon: PinyinLexicon) {
    internal var lexicon: PinyinLexicon = lexicon
        private set
    private var learned: Map<String, List<String>> = emptyMap()
    private var activeScoring: CompositionQuery? = null

    // Learned picks come first, then single characters, the other direct
    // candidates, composed syllables and finally longer prefix phrases.
    private fun candidatesForPinyinGroup(
        label: String,
        sourceKey: String,
        context: String,
        compose: Boolean,
    ): List<String> {
        val normalizedLabel = directCandidatesForLabel(label)
        // The raw source key adds candidates only when it differs from the label but canonicalizes
        // to it.
        val normalizedSource = if (sourceKey != label && canonicalPinyinLabel(sourceKey) == label) {
            directCandidates(sourceKey)
        } else {
            emptyList()
        }
        val direct = normalizedLabel + normalizedSource
        if (!compose) return retainSingleHanInventory(direct.filter { it.isNotBlank() }.distinct())
        val collapsed = label.replace("'", "")
        val preserveSyllableBoundary = label.contains('\'')
        // Keys equal to the input are excluded; when the label has an apostrophe, a phrase must
        // also start with that label so the typed syllable boundary is kept.
        val phrase = prefixPhraseKeys(collapsed)
            .filter { it.replace("'", "") != collapsed }
            .filter { !preserveSyllableBoundary || canonicalPinyinLabel(it).startsWith(label) }
            .flatMap { directCandidates(it).asSequence() }
            .distinct()
            .take(512)
            .toList()
        // Syllables are combined only when the label has more than one syllable.
        val combined = label.split("'")
            .filter { it.isNotBlank() }
            .takeIf { it.size > 1 }
            ?.let { combineSyllables(it, context) }
            .orEmpty()
        val exact = direct.filter { it.codePointCount(0, it.length) == 1 }
        val directSet = direct.toHashSet()
        val exactSet = exact.toHashSet()
        // Learned picks are kept only if they are still direct candidates, and distinct keeps the
        // first occurrence, so a learned word outranks its later copies.
        return (
            (learned[label].orEmpty() + learned[sourceKey].orEmpty())
                .filter { directSet.contains(it) } + exact +
                direct.filterNot { it in exactSet } + combined + phrase
            )
            .filter { it.isNotBlank() }
            .distinct()
            .let(::retainSingleHanInventory)
    }

    /**
     * While a scoring query is active, results are cached per label; without one they are
     * recomputed on every call.
     */
    private fun directCandidatesForLabel(label: String): List<String> = activeScoring
        ?.labelValues
        ?.get(label)
        ?: run {
            val collapsed = label.replace("'", "")
            // The apostrophe-free key is also looked up, but only when it canonicalizes back to
            // this exact label.
            val candidateKeys = listOf(label) + if (collapsed == label || canonicalPinyinLabel(collapsed) != label) {
                emptyList()
            } else {
                listOf(collapsed)
            }
            val candidates = directCandidatesForKeys(candidateKeys)
            activeScoring?.labelValues?.set(label, candidates)
            candidates
        }

    private fun isKnownPinyinSyllable(value: String) =
        value in syllables || value in lexicon.pinyinSyllables

    private fun isCombinableSyllable(value: String) =
        isKnownPinyinSyllable(value) && value.any { it in "aeiouv" }

    /**
     * A single letter counts only if it is a vowel or v; two-letter syllables need no vowel.
     */
    private fun isStandaloneSyllable(value: String) =
        isKnownPinyinSyllable(value) && (value.length >= 2 || value.any { it in "aeiouv" })

    /**
     * Reads a trailing `r` that does not segment on its own as an erhua
     * `er` syllable and offers the candidates that end in `\u513f`.
     */
    private fun erhuaCandidateGroup(input: String, context: String): PinyinCandidateGroup? {
        // Applies only to unseparated input of at least three letters ending in r that does not
        // already segment into known syllables.
        if (input.contains('\'') || input.length < 3 || !input.endsWith("r") ||
            segmentKnownSyllables(input) != null
        ) return null
        // For example, "huar" becomes "huaer".
        val variant = input.dropLast(1) + "er"
        compactKeys(variant).forEach { key ->
            val label = canonicalPinyinLabel(key)
            val syllables = label.split("'")
            // Labels whose syllable before "er" is "e" are skipped.
            if (syllables.size < 2 || syllables.last() != "er" ||
                syllables[syllables.size - 2] == "e"
            ) return@forEach
            val candidates = (directCandidates(key) + directCandidatesForLabel(label))
                .distinct()
            val erhua = candidates.filter { it.endsWith("\u513f") }
            if (erhua.isNotEmpty()) {
                return PinyinCandidateGroup(label, (erhua + candidates).distinct(), input.length)
            }
        }
        // As a fallback, the last two or three segments must have a candidate ending in the erhua
        // character.
        val split = knownSyllableSegmentations(variant).firstOrNull { segments ->
            segments.size >= 2 && segments.last() == "er" &&
                segments[segments.size - 2] != "e" &&
                (2..minOf(3, segments.size)).any { count ->
                    directCandidatesForLabel(
                        segments.takeLast(count).joinToString("'"),
                    ).any { it.endsWith("\u513f") }
                }
        } ?: return null
        val label = split.joinToString("'")
        val direct = directCandidatesForLabel(label)
        val direct_erhua = direct.filter { it.endsWith("\u513f") }
        if (direct_erhua.isNotEmpty()) {
            return PinyinCandidateGroup(label, (direct_erhua + direct).distinct(), input.length)
        }
        // Combining is tried only for three or more syllables and only when the input has no
        // dictionary reading groups.
        if (split.size >= 3 && dictionaryReadingGroups(input, context).isEmpty()) {
            val combined = combineSyllables(split, context).filter { it.endsWith("\u513f") }
            if (combined.isNotEmpty()) {
                return PinyinCandidateGroup(label, combined, input.length)
            }
        }
        return null
    }


    /**
     * Keys one edit away from [input] that have direct candidates,
     * nearest first.
     */
    private fun nearbySyllableAlternatives(input: String): List<String> =
        (
            nearbyPhraseKeys(input).asSequence() +
                (syllables.keys + commonHomophones.keys + lexicon.pinyinSyllables)
                    .asSequence()
            )
            .filter { key ->
                key.replace("'", "") != input &&
                    editDistanceAtMostOne(input, key.replace("'", "")) &&
                    directCandidates(key).isNotEmpty()
            }.distinct().sortedWith(
                compareBy<String> { editDistance(input, it) }.thenBy { it.length },
            ).take(31).toList()

    // Position-wise mismatches plus the difference in length.
    private fun editDistance(a: String, b: String): Int =
        a.indices.count { index -> index < b.length && a[index] != b[index] } +
            kotlin.math.abs(a.length - b.length)

    /**
     * Common initial/final confusions and typing slips. A spelling is
     * kept when it has direct candidates, together with its compact keys.
     */
    private fun fuzzyPinyinAlternatives(input: String): List<String> {
        if (input.isBlank()) return emptyList()
        val result = LinkedHashSet<String>()
        // Each pair is applied in both directions, and replace changes every occurrence; for
        // example, "zhan" gives "zan" through "zh" to "z" and "zhang" through "an" to "ang".
        val replacements = listOf(
            "zh" to "z",
            "ch" to "c",
            "sh" to "s",
            "l" to "n",
            "l" to "r",
            "f" to "h",
            "h" to "g",
            "g" to "k",
            "an" to "ang",
            "en" to "eng",
            "in" to "ing",
            "ian" to "iang",
            "uan" to "uang",
            "on" to "ong",
            "uen" to "un",
            "iou" to "iu",
            "uei" to "ui",
            "ue" to "ve",
            "v" to "u",
            "gn" to "ng",
            "mg" to "ng",
            "ai" to "ia",
            "ei" to "ie",
            "ie" to "ei",
            "ao" to "oa",
            "ou" to "uo",
            "ua" to "au",
            "uai" to "aui",
            "uan" to "aun",
            "ue" to "eu",
            "iang" to "aing",
            "iong" to "inog",
            "ong" to "on",
            "ou" to "o",
            "ong" to "o",
        ).flatMap { (from, to) ->
            sequenceOf(from to to, to to from)
        }.flatMap { (from, to) ->
            if (from in input) sequenceOf(input.replace(from, to)) else emptySequence()
        }
        replacements.forEach { candidate ->
            addFuzzyAlternative(input, result, candidate)
        }
        // A transposed retroflex such as "hzi" becomes "zhi".
        if (input.length > 1 && input[0] == 'h' && input[1] in "zcs") {
            val rest = input.drop(1)
            addFuzzyAlternative(
                input,
                result,
                rest[0].toString() + "h" + rest.drop(1),
            )
        }
        // A flat initial gains an h, so "zi" also tries "zhi".
        if (input.length > 1 && input[0] in "zcs" && input[1] != 'h') {
            addFuzzyAlternative(
                input,
                result,
                input[0].toString() + "h" + input.drop(1),
            )
        }
        // Misordered or transposed letters in the final at the end of the input.
        listOf(
            "an" to "na",
            "en" to "ne",
            "in" to "ni",
            "un" to "nu",
            "ian" to "ain",
            "ang" to "nag",
            "ang" to "agn",
            "eng" to "neg",
            "eng" to "egn",
            "ing" to "nig",
            "ing" to "ign",
            "ong" to "nog",
            "ong" to "ogn",
            "iao" to "ioa",
            "iao" to "oia",
            "iang" to "aing",
            "iang" to "inag",
            "uang" to "aung",
            "uang" to "uagn",
            "uang" to "unag",
            "uang" to "augn",
            "iong" to "inog",
            "iong" to "oing",
            "iong" to "iogn",
            "iong" to "oign",
        ).forEach { (from, to) ->
            if (input.endsWith(from)) {
                addFuzzyAlternative(input, result, input.dropLast(from.length) + to)
            }
        }
        // Keeps the first 31 in insertion order.
        return result.take(31)
    }

    private fun addFuzzyAlternative(
        input: String,
        result: LinkedHashSet<String>,
        candidate: String,
    ) {
        if (candidate == input) return
        val hasDirectLexiconLabel = directCandidates(candidate).isNotEmpty()
        if (hasDirectLexiconLabel) result.add(candidate)
        // The compact keys are added even when the spelling itself has no direct candidates.
        result.addAll(compactKeys(candidate))
    }

    /**
     * A word containing any non-Han code point always fits; otherwise its Han count must equal
     * consumed, so "你好" fits 2 but not 3.
     */
    private fun fitsSyllableSpan(word: String, consumed: Int): Boolean {
        val codePoints = word.codePoints().toArray()
        return codePoints.any { !isHanCharacter(it) } || codePoints.size == consumed
    }

    /**
     * Installs a scoring query for this context's history and always restores the previous one,
     * even when the block throws, so a nested call with another history cannot leak its cache
     * outward.
     */
    private inline fun <T> withCompositionScoring(
        context: String,
        block: () -> T,
    ): T {
        val history = compositionContext(context)
        val previous = activeScoring
        // A nested call with the same history reuses the outer query and its label cache instead
        // of rebuilding it.
        if (previous?.history == history) return block()
        activeScoring = CompositionQuery(history, newCompositionScorer(history))
        return try {
            block()
        } finally {
            activeScoring = previous
        }
    }

    private fun compositionScorer(context: String): CompositionTransitionScorer {
        val history = compositionContext(context)
        // Reuses the active scorer only for a matching history; otherwise a fresh, uncached scorer
        // is built.
        return activeScoring
            ?.takeIf { it.history == history }
            ?.scorer
            ?: newCompositionScorer(history)
    }

    private fun newCompositionScorer(context: String) = CompositionTransitionScorer(
        context = context,
        contextEvidence = { contextHistory ->
            contextualEvidence(contextHistory, contextHistory, false)
                .values
                .distinct()
                .take(64)
        },
    )

}
