package com.zenletra.ime

import java.io.IOException

class PinyinEngine {

    private var activeScoring: CompositionQuery? = null

    @Throws(IOException::class)
    internal fun candidateGroups(raw: String, context: String): List<PinyinCandidateGroup> {
        val scope = compositionContext(context)
        val previous = activeScoring
        // A scorer already installed for this same scope is reused, so a nested call keeps the
        // outer call's scoring state.
        if (previous?.history == scope) return candidateGroupsInScope(raw, context)
        activeScoring = CompositionQuery(scope, newCompositionScorer(scope))
        return try {
            candidateGroupsInScope(raw, context)
        } finally {
            // The earlier scorer is restored even when lookup throws, so an outer call never
            // continues with this call's scorer.
            activeScoring = previous
        }
    }

    // Builds the ranked candidate groups for the input; consumed lengths are mapped
    // back onto the raw input when normalization changed it.
    @Throws(IOException::class)
    private fun candidateGroupsInScope(raw: String, context: String): List<PinyinCandidateGroup> {
        val input = normalizedLookupInput(raw)
        if (input.isBlank()) return emptyList()
        val compactInput = input.replace("'", "")
        val explicitApostrophe = input.contains('\'')
        val originalLabel = canonicalPinyinLabel(input)

        val seen = ArrayList<PinyinCandidateGroup>()
        // With an explicit apostrophe, only keys whose canonical label equals the typed
        // segmentation are kept.
        for (label in (compactKeys(compactInput)
            .filter { !explicitApostrophe || canonicalPinyinLabel(it) == originalLabel }
            .map(::canonicalPinyinLabel)
            .distinct())
        ) {
            seen.add(PinyinCandidateGroup(label, candidatesForPinyinGroup(label, label, context), input.length))
        }
        if (!explicitApostrophe && isStandaloneSyllable(compactInput)) {
            seen.removeAll { it.label == compactInput }
            seen.add(
                0,
                PinyinCandidateGroup(
                    compactInput,
                    candidatesForPinyinGroup(compactInput, compactInput, context),
                    input.length,
                ),
            )
        }
        val snappedChoices = dictionaryReadingGroups(input, context)
        val erhuaGroup = erhuaCandidateGroup(input, context)
        if (erhuaGroup != null) {
            seen.removeAll { it.label == erhuaGroup.label }
            // The erhua group goes first, ahead of the standalone syllable.
            seen.add(0, erhuaGroup)
        }
        val readingGroups = if (snappedChoices.isNotEmpty()) snappedChoices
        else if (erhuaGroup == null && input.split("'").any { it.isEmpty() || segmentKnownSyllables(it) == null }) {
            syntheticPrefixGroups(input, context)
        } else {
            emptyList()
        }

        // Whole-input suggestions are added only when nothing else reads the input.
        val rawCandidates = candidatesForPinyinGroup(originalLabel, input, context) +
            if (readingGroups.isEmpty() && erhuaGroup == null && !explicitApostrophe && segmentKnownSyllables(compactInput) == null) {
                candidates(raw, context)
            } else {
                emptyList()
            }
        val rawGroupIndex = seen.indexOfFirst { it.label == originalLabel }
        if (rawGroupIndex >= 0) {
            val group = seen[rawGroupIndex]
            // Raw candidates are merged into the existing group for the typed label without
            // duplicates.
            seen[rawGroupIndex] = group.copy(candidates = (group.candidates + rawCandidates).distinct())
        } else {
            seen.add(PinyinCandidateGroup(originalLabel, rawCandidates, input.length))
        }
        if (!explicitApostrophe) {
            val readings = knownSyllableSegmentations(compactInput)
            for (reading in readings) {
                val joined = reading.joinToString("'")
                if (seen.any { it.label == joined }) continue
                seen.add(PinyinCandidateGroup(joined, candidatesForPinyinGroup(joined, joined, context), input.length))
            }
        }

        seen.addAll(readingGroups.filter { group -> seen.none { it.label == group.label } })

        // Confusable readings and near-miss phrase keys are placed right after the first group.
        if (!explicitApostrophe && compactInput.length in 1..16) {
            val confusionGroups = ArrayList<PinyinCandidateGroup>()
            val explicitReading = if (originalLabel.contains('\'')) originalLabel.split("'") else emptyList()
            fun includeConfusion(raw: String, label: String) {
                val index = seen.indexOfFirst { it.label == label }
                // A match already at index 0 stays first. Only later matches move into the
                // confusion block, and an absent label gets a new group.
                if (index > 0) confusionGroups.add(seen.removeAt(index))
                else if (index == -1) {
                    val group = candidatesForPinyinGroup(label, raw, context, false)
                    if (group.isNotEmpty()) confusionGroups.add(PinyinCandidateGroup(label, group, input.length))
                }
            }
            for ((reading, _) in pinyinConfusionKeys(compactInput, explicitReading).take(8)) {
                includeConfusion(reading, canonicalPinyinLabel(reading))
            }
            // Near-miss phrase keys within one edit are tried only for inputs of 4 or more
            // characters that have no direct candidates. The best 4 are ranked by source, then
            // candidate count, then label.
            if (compactInput.length >= 4 && erhuaGroup == null && inputCandidates(input).isEmpty()) {
                for (reading in nearbyPhraseKeys(compactInput).asSequence()
                    .filter { it.replace("'", "") != compactInput && editDistanceAtMostOne(compactInput, it.replace("'", "")) }
                    .sortedWith(
                        compareBy<String> { t9SourceRank(it) }
                            .thenByDescending { inputCandidates(it).size }
                            .thenBy { canonicalPinyinLabel(it) },
                    )
                    .take(4)) {
                    val label = canonicalPinyinLabel(reading)
                    if (confusionGroups.none { it.label == label }) includeConfusion(reading, label)
                }
            }
            // Confusion groups go right after the leading group, or first when there is none.
            if (confusionGroups.isNotEmpty()) seen.addAll(if (seen.isNotEmpty()) 1 else 0, confusionGroups)
        }

        for (reading in nearbySyllableAlternatives(compactInput)) {
            val label = canonicalPinyinLabel(reading)
            if (seen.any { it.label == label }) continue
            seen.add(PinyinCandidateGroup(label, candidatesForPinyinGroup(label, reading, context, false), input.length))
        }
        for (reading in fuzzyPinyinAlternatives(compactInput)) {
            val label = canonicalPinyinLabel(reading)
            if (seen.any { it.label == label }) continue
            seen.add(PinyinCandidateGroup(label, candidatesForPinyinGroup(label, reading, context, false), input.length))
        }

        if (compactInput.length <= 2 && !explicitApostrophe) {
            for (key in syllables.keys.asSequence()
                .filter { it.startsWith(compactInput) && it != compactInput }) {
                seen.add(PinyinCandidateGroup(key, candidatesForPinyinGroup(key, key, context, false), input.length))
            }
        }

        // With an apostrophe, only keys whose label extends the typed label are kept. At most 32
        // keys are used in total.
        for (key in (prefixPhraseKeys(compactInput) + initialsKeys(compactInput).asSequence().take(32))
            .filter { !input.contains('\'') || canonicalPinyinLabel(it).startsWith(originalLabel) }
            .distinct()
            .take(32)) {
            val label = canonicalPinyinLabel(key)
            if (seen.any { it.label == label }) continue
            seen.add(PinyinCandidateGroup(label, candidatesForPinyinGroup(label, key, context, false), input.length))
        }

        // Input that does not segment into known syllables falls back to the syllables
        // it starts with, longest first.
        if (erhuaGroup == null) {
            val firstApostrophe = input.indexOf('\'')
            if (input.split("'").any { it.isEmpty() || segmentKnownSyllables(it) == null } &&
                inputCandidates(input).isEmpty()) {
                val firstSegment = input.substringBefore("'")
                val prefixes = syllables.keys.asSequence()
                    .filter {
                        // Bare initials without a vowel are skipped, and no prefix may cross the
                        // first apostrophe.
                        it.any { c -> c in "aeiouv" } && input.startsWith(it) &&
                            (firstApostrophe < 0 || it.length <= firstSegment.length)
                    }
                    .sortedByDescending { it.length }
                    .map {
                        // The consumed length includes an apostrophe that directly follows the
                        // prefix, so prefix "xi" in "xi'..." consumes 3.
                        val length = it.length + if (input.getOrNull(it.length) == '\'') 1 else 0
                        PinyinCandidateGroup(it, candidatesForPinyinGroup(it, it, context, false), length)
                    }
                    .toList()
                val prefixLabels = prefixes.mapTo(HashSet(), PinyinCandidateGroup::label)
                seen.removeAll { it.label in prefixLabels }
                // Prefix fallbacks lead only when no dictionary reading matched; otherwise they
                // follow the other groups.
                if (snappedChoices.isEmpty()) seen.addAll(0, prefixes) else seen.addAll(prefixes)
            }
        }

        return PinyinCandidatePresentation()
            .replaceGroups(
                seen.filter { it.candidates.isNotEmpty() }
                    .let { PinyinCandidatePresentation().replaceGroups(it).groups }
                    .let { groups ->
                rankGroups(groups, context, compactInput = compactInput).let { ranked ->
                    val visibleReadings = rankGroups(prefixCandidateGroups(input, ranked, false), context, compactInput = compactInput)
                    val visibleLabels = visibleReadings.mapTo(HashSet()) { it.label to it.consumedInputLength }
                    // Prefix readings are ranked on their own and moved to the end. A ranked group
                    // with the same label and consumed length is dropped so each group appears
                    // once.
                    ranked.filter { (it.label to it.consumedInputLength) !in visibleLabels } + visibleReadings
                }
                }.map {
                // When normalization changed the input, consumed lengths are mapped back onto the
                // raw text. A full match maps to raw.length. Otherwise the shortest raw prefix
                // that normalizes to the same text is used, and the normalized length is kept if
                // no raw prefix does.
                if (input == raw) it
                else it.copy(
                    consumedInputLength = if (it.consumedInputLength != input.length) {
                        val normalizedProgress = input.take(it.consumedInputLength)
                        (1..raw.length).firstOrNull { length ->
                            normalizedLookupInput(raw.take(length)) == normalizedProgress
                        } ?: it.consumedInputLength
                    } else {
                        raw.length
                    },
                )
            },
            ).groups
    }

}
