package com.zenletra.ime

class PinyinEngine {
    private var activeScoring: CompositionQuery? = null

    internal fun candidateGroupsForT9(raw: String, context: String = ""): List<PinyinCandidateGroup> {
        val scope = compositionContext(context)
        val active = activeScoring
        // A nested call under the same context reuses the scorer already installed, so the
        // recursive predecessor lookup does not build a new one.
        if (active?.history == scope) return candidateGroupsForT9InScope(raw, context)

        // Installs a scorer for this context only for this call; the finally block restores the
        // previous one, even when scoring throws.
        activeScoring = CompositionQuery(scope, newCompositionScorer(scope))
        return try {
            candidateGroupsForT9InScope(raw, context)
        } finally {
            activeScoring = active
        }
    }

    private fun candidateGroupsForT9InScope(
        raw: String,
        context: String,
    ): List<PinyinCandidateGroup> =
        progressiveCandidatesForT9InScope(raw, emptyList(), context, emptyList()).groups

    internal fun progressiveCandidatesForT9(
        raw: String,
        locked: List<String> = emptyList(),
        context: String = "",
        lockedInputLengths: List<Int> = emptyList(),
    ): T9ProgressiveCandidates {
        val scope = compositionContext(context)
        val active = activeScoring
        if (active?.history == scope)
            return progressiveCandidatesForT9InScope(raw, locked, context, lockedInputLengths)

        activeScoring = CompositionQuery(scope, newCompositionScorer(scope))
        return try {
            progressiveCandidatesForT9InScope(raw, locked, context, lockedInputLengths)
        } finally {
            activeScoring = active
        }
    }

    private fun progressiveCandidatesForT9InScope(
        raw: String,
        locked: List<String>,
        context: String,
        lockedInputLengths: List<Int>,
    ): T9ProgressiveCandidates {
        // Only keys 2 to 9 carry letters, so other characters are ignored; input with none of
        // these yields an empty result.
        val digits = raw.filter { it in '2'..'9' }
        if (digits.isEmpty()) return T9ProgressiveCandidates(emptyList(), emptyList())

        val compatibleLocked = compatibleT9Locks(digits, locked, lockedInputLengths)
        val loadedLengths = t9LockLengths(locked, lockedInputLengths).take(compatibleLocked.size)
        // Exact matches are used only when every locked syllable took as many digits as its
        // spelling has.
        val hasResolvedLockLengths = loadedLengths == compatibleLocked.map { it.length }

        // Tier-0 matches come first, then decoded and locked-head matches,
        // then the remaining tiers.
        val scored = mutableListOf<T9Match>()
        val exactMatches = if (hasResolvedLockLengths) t9Matches(digits, compatibleLocked) else emptyList()
        exactMatches.filterTo(scored) { it.tier == 0 }
        scored += decodedT9Matches(digits, compatibleLocked, loadedLengths)
        scored += lockedHeadT9Matches(digits, compatibleLocked, loadedLengths)
        exactMatches.filterNotTo(scored) { it.tier == 0 }
        // distinctBy keeps the first of each label and length, so the order above decides which
        // tier wins.
        val matches = scored.distinctBy { it.label to it.consumed }

        val remaining = digits.drop(loadedLengths.sum().coerceAtMost(digits.length))
        val groups = matches.mapNotNull { match ->
            val candidates = candidatesForPinyinGroup(match.label, match.key, context).distinct()
            var used = match.consumed
            val inputParts = match.label.split("'").mapIndexed { index, part ->
                val loaded = loadedLengths.getOrNull(index)
                // Each syllable takes its locked length or its spelling length, capped by what is
                // left, so the parts sum to consumed. For example, "zhong'guo" consuming 5 gives
                // [5, 0].
                val length = (loaded ?: part.length).coerceAtMost(used)
                used -= length
                length
            }
            candidates.takeIf { it.isNotEmpty() }
                ?.let { PinyinCandidateGroup(match.label, it, match.consumed, inputParts) }
        }.toMutableList()
        groups += dictionaryReadingGroups(digits, context, numeric = true, locked = compatibleLocked, lockedLengths = loadedLengths)
        // Synthetic prefixes are added only when no group covers the whole input.
        if (groups.none { it.consumedInputLength == digits.length }) {
            groups += syntheticPrefixGroups(digits, context, true, compatibleLocked, loadedLengths)
        }
        val rankedGroups = rankGroups(groups.distinctBy { it.label to it.consumedInputLength }, context, digits)
        val nextSyllables = linkedMapOf<String, Int>()
        // When the locks use up every digit, the suggestions come from the same input with the
        // last lock removed. Each recursion has one lock fewer, so it ends.
        if (remaining.isEmpty() && compatibleLocked.isNotEmpty()) {
            val predecessor = progressiveCandidatesForT9InScope(
                raw,
                compatibleLocked.dropLast(1),
                context,
                loadedLengths.dropLast(1),
            )
            predecessor.nextSyllables.forEach {
                nextSyllables[it] = predecessor.nextSyllableInputLengths[it] ?: it.length
            }
        } else {
            rankedGroups.forEach { group ->
                val syllable = group.label.split("'").getOrNull(compatibleLocked.size) ?: return@forEach
                val displayed = group.syllableInputLengths.getOrNull(compatibleLocked.size) ?: syllable.length.coerceAtMost(remaining.length)
                if (displayed > 0 && remaining.startsWith(t9SyllableDigits(syllable).take(displayed)))
                    nextSyllables.putIfAbsent(syllable, displayed)
            }
            // Any known syllable whose digits start the remainder, or that the remainder starts,
            // is added after the group-derived ones. putIfAbsent keeps the earlier lengths.
            syllables.keys.forEach { syllable ->
                val full = t9SyllableDigits(syllable)
                if (remaining.startsWith(full) || full.startsWith(remaining))
                    nextSyllables.putIfAbsent(syllable, full.length.coerceAtMost(remaining.length))
            }
        }
        val nextSyllableLabels = nextSyllables.keys
            .filter { syllables.containsKey(it) }
            .take(48)
        // The top group drives display only if it covers all digits with one positive length per
        // syllable and its shown letters map back to the same digits.
        val displaySegments = rankedGroups.firstOrNull()
            ?.takeIf { it.consumedInputLength == digits.length && it.syllableInputLengths.size == it.label.split("'").size }
            ?.let { selected ->
                selected.label.split("'")
                    .zip(selected.syllableInputLengths)
                    .map { (syllable, consumed) -> T9DisplaySegment(syllable.take(consumed), consumed, consumed == syllable.length) }
                    .takeIf { segments -> segments.all { it.consumedInputLength > 0 } && segments.joinToString("") { t9SyllableDigits(it.text) } == digits }
            } ?: t9DisplaySegments(digits, rankedGroups.firstOrNull()?.label, compatibleLocked, loadedLengths)
        val completePhraseGroups = rankedGroups.filter { it.consumedInputLength == digits.length }
        val completePhrases = completePhraseGroups.take(64)
        val partialPhraseGroups = rankedGroups.filter { it.consumedInputLength != digits.length }
        val prefixCandidates = rankGroups(
            prefixCandidateGroups(digits, (completePhrases + partialPhraseGroups), numeric = true),
            context,
            digits,
        )
        // With exactly one lock, short partial groups keep only Han surfaces with one character
        // per syllable.
        val sameLetterPartials = if (compatibleLocked.size != 1) emptyList() else (rankedGroups
            .filter { it.consumedInputLength < digits.length && it.label.split("'").size <= 2 }
            .mapNotNull { group ->
                val surfaceLength = group.label.split("'").size
                group.candidates.filter { surface -> containsHan(surface) && surface.codePointCount(0, surface.length) == surfaceLength }
                    .takeIf { it.isNotEmpty() }
                    ?.let { group.copy(candidates = it, partial = true) }
            })

        // Groups with the same label and length are merged, keeping the first and joining the
        // candidates.
        val completePrefixes = (prefixCandidates + sameLetterPartials)
            .groupBy { it.label to it.consumedInputLength }
            .map { entry -> entry.value.first().copy(candidates = entry.value.flatMap { it.candidates }.distinct()) }
        val completeKeys = completePrefixes.mapTo(mutableSetOf()) { it.label to it.consumedInputLength }
        // The limit of 16 applies only to leftover partial groups, and those already merged above
        // are dropped.
        val displayGroups = completePhrases + completePrefixes + partialPhraseGroups.filter {
            it.consumedInputLength != digits.length && (it.label to it.consumedInputLength) !in completeKeys
        }.take(16)
        return T9ProgressiveCandidates(
            displayGroups,
            nextSyllableLabels,
            displaySegments,
            nextSyllables.filterKeys { it in nextSyllableLabels },
        )
    }

    // Builds partial groups for every leading run of syllables of each reading
    // that stops short of the full input.
    private fun prefixCandidateGroups(
        input: String,
        readings: List<PinyinCandidateGroup>,
        numeric: Boolean,
    ): List<PinyinCandidateGroup> {
        val groups = linkedMapOf<Pair<String, Int>, PinyinCandidateGroup>()
        for (reading in readings) {
            if (reading.consumedInputLength <= 0) continue
            val labelSyllables = reading.label.split("'")
            val prefix = input.take(reading.consumedInputLength)
            // Stored lengths are used only when there is one positive length per syllable.
            // Otherwise the label is matched again, and the reading is skipped if nothing matches.
            val lengths = reading.syllableInputLengths.takeIf { it.size == labelSyllables.size && it.all { length -> length > 0 } }
                ?: PinyinReadingMatcher(listOf(reading.label to reading.label)).matches(prefix, numeric).firstOrNull()?.lengths
                ?: continue
            var inputCursor = 0
            for (syllableCount in 1..labelSyllables.size) {
                inputCursor += lengths[syllableCount - 1]
                // In letter input, a following apostrophe is part of the syllable's span.
                if (!numeric && input.getOrNull(inputCursor) == '\'') inputCursor++
                if (inputCursor >= input.length) break
                val label = labelSyllables.take(syllableCount).joinToString("'")
                val key = label to inputCursor
                // The first reading that yields a label and length keeps it.
                if (key in groups) continue
                val candidates = directCandidatesForLabel(label).filter {
                    if (syllableCount == 1) isSingleHanCandidate(it)
                    else containsHan(it) && it.codePointCount(0, it.length) == syllableCount
                }.distinct().let { values -> if (syllableCount == 1) values else values.take(512) }
                if (candidates.isNotEmpty()) groups[key] = PinyinCandidateGroup(
                    label,
                    candidates,
                    inputCursor,
                    lengths.take(syllableCount),
                    partial = true,
                )
            }
        }
        return groups.values.toList()
    }

}
