package com.zenletra.ime

/**
 * Immutable state of one composition; each update returns a copy. For T9, t9LockedSyllables and
 * t9LockedInputLengths are kept in step through t9LockLengths and compactT9LockLengths.
 */
data class CompositionState(
    val input: String = "",
    val candidates: List<String> = emptyList(),
    val candidateScores: List<Int> = emptyList(),
    val pinyinPresentation: PinyinCandidatePresentation = PinyinCandidatePresentation(),
    val t9LockedSyllables: List<String> = emptyList(),
    val t9NextSyllables: List<String> = emptyList(),
    val t9DisplaySegments: List<T9DisplaySegment> = emptyList(),
    val t9LockedInputLengths: List<Int> = emptyList(),
    val t9NextSyllableInputLengths: Map<String, Int> = emptyMap(),
) {
    fun replaceT9Candidates(result: T9ProgressiveCandidates): CompositionState {
        // 0: consumes the whole input and spells it exactly, 1: consumes the whole input, 2: partial
        fun t9CandidateTier(group: PinyinCandidateGroup): Int =
            if (group.consumedInputLength != input.length) {
                2
            } else if (t9SyllableDigits(group.label.replace("'", "")) == input) {
                0
            } else {
                1
            }

        // Groups are ordered by tier and keep their original order within a tier, so exact
        // spellings of the whole input come first.
        val tiers = (0..2).map { tier ->
            result.groups.filter { group -> t9CandidateTier(group) == tier }
        }
        val groups = tiers.flatten()
        // Needs two or more locked syllables whose locked digit counts cover the whole input.
        val batchComplete =
            t9LockedSyllables.size >= 2 &&
                t9LockLengths(t9LockedSyllables, t9LockedInputLengths).sum() >= input.length
        val exactGroup = groups.firstOrNull { group ->
            group.consumedInputLength == input.length
        }
        val preview = if (batchComplete) {
            confirmedReadingPreview(groups, input.length)
        } else if (groups.any { group ->
                group.isPrefix && (exactGroup == null || exactGroup.label.contains("'"))
            }) {
            compositionCandidatePreview(groups, input.length)
        } else {
            val candidateLimit = 48
            // A LinkedHashSet drops duplicates across groups and keeps first-seen order.
            val candidates = LinkedHashSet<String>()
            for (tierGroups in tiers) {
                val longest = tierGroups.maxOfOrNull { group -> group.candidates.size } ?: 0
                // Takes candidates round-robin across a tier's groups, so each group's first
                // choice comes before any group's second choice.
                for (index in 0 until longest) {
                    for (group in tierGroups) {
                        val candidate = group.candidates.getOrNull(index)
                            ?.takeIf { candidate -> !candidate.isEmojiOrSymbol() }
                        if (candidate != null) candidates.add(candidate)
                        // Each break stops one loop level, so the limit is checked again in each
                        // enclosing loop.
                        if (candidates.size == candidateLimit) break
                    }
                    if (candidates.size == candidateLimit) break
                }
                if (candidates.size == candidateLimit) break
            }
            // Emoji and symbols were left out above and come back only from the first three
            // groups.
            val decorativeSuggestions = groups
                .take(3)
                .flatMap { group -> group.candidates.filter { candidate -> candidate.isEmojiOrSymbol() } }
            insertDecorativeSuggestions(candidates.toList(), decorativeSuggestions)
        }
        return copy(
            candidates = preview,
            candidateScores = emptyList(),
            pinyinPresentation = PinyinCandidatePresentation(
                groups = groups,
                selectedLabel = groups.firstOrNull()?.label,
            ),
            t9NextSyllables = result.nextSyllables,
            t9DisplaySegments = result.displaySegments,
            t9NextSyllableInputLengths = result.nextSyllableInputLengths,
        )
    }

    fun selectT9Syllable(syllable: String): CompositionState {
        // Only syllables offered in t9NextSyllables can be locked; anything else leaves the state
        // unchanged.
        if (syllable !in t9NextSyllables) return this
        val revisedLastReading = t9RailRevisesLastSyllable(
            t9Input = input,
            t9LockedSyllables = t9LockedSyllables,
            t9LockedInputLengths = t9LockedInputLengths,
        )
        val nextLocks = if (revisedLastReading) t9LockedSyllables.dropLast(1) else t9LockedSyllables
        val baseLockLengths = t9LockLengths(t9LockedSyllables, t9LockedInputLengths)
            .take(nextLocks.size)
        // With no recorded length, the syllable is assumed to use one digit per letter.
        val consumedInputLength = t9NextSyllableInputLengths[syllable] ?: syllable.length
        val syllables = nextLocks + syllable
        return copy(
            t9LockedSyllables = syllables,
            t9LockedInputLengths = compactT9LockLengths(
                syllables = syllables,
                inputLengths = baseLockLengths + consumedInputLength,
            ),
        )
    }

    fun withT9Input(updatedInput: String): CompositionState {
        val lockLengths = t9LockLengths(t9LockedSyllables, t9LockedInputLengths).toMutableList()
        // Applies only when the locks already cover the old input and the new input extends it.
        if (lockLengths.isNotEmpty() && lockLengths.sum() >= input.length && updatedInput.startsWith(input)) {
            val previousLockedDigits = lockLengths.dropLast(1).sum()
            val lastSyllableDigits = t9SyllableDigits(t9LockedSyllables.last())
            val updatedDigits = updatedInput.drop(previousLockedDigits)
            // Counts how many leading digits of the last locked syllable's spelling match the new
            // digits. For example, "xian" spells "9426"; a lock of 2 on input "94" grows to 3 when
            // the input becomes "942".
            val changedDigitCount = lastSyllableDigits.zip(updatedDigits)
                .takeWhile { (previous, updated) -> previous == updated }
                .size
            if (changedDigitCount > 0) {
                lockLengths[lockLengths.lastIndex] = changedDigitCount
            }
        }
        val syllables = compatibleT9Locks(updatedInput, t9LockedSyllables, lockLengths)
        return copy(
            input = updatedInput,
            t9LockedSyllables = syllables,
            t9DisplaySegments = emptyList(),
            t9LockedInputLengths = compactT9LockLengths(
                syllables = syllables,
                inputLengths = lockLengths.take(syllables.size),
            ),
        )
    }

    fun backspaceT9Input(): CompositionState {
        // Backspace unlocks the last syllable before it removes any digit.
        return if (t9LockedSyllables.isNotEmpty()) {
            val syllables = t9LockedSyllables.dropLast(1)
            val lengths = compactT9LockLengths(
                syllables = syllables,
                inputLengths = t9LockLengths(t9LockedSyllables, t9LockedInputLengths).dropLast(1),
            )
            copy(
                t9LockedSyllables = syllables,
                t9DisplaySegments = emptyList(),
                t9LockedInputLengths = lengths,
            )
        } else {
            withT9Input(input.dropLast(1))
        }
    }

    fun replacePinyinCandidateGroups(groups: List<PinyinCandidateGroup>): CompositionState {
        val presentation = pinyinPresentation.replaceGroups(groups)
        val preview = qwertyCandidatePreview(presentation, input)
        return copy(
            candidates = preview.texts,
            candidateScores = preview.scores,
            pinyinPresentation = presentation,
        )
    }

    fun selectPinyinGroup(label: String): CompositionState {
        val presentation = pinyinPresentation.select(label)
        val preview = qwertyCandidatePreview(presentation, input)
        return copy(
            candidates = preview.texts,
            candidateScores = preview.scores,
            pinyinPresentation = presentation,
        )
    }

    fun mergeNativePinyinCandidates(generated: List<String>): CompositionState {
        // Non-empty input made only of digits 2 to 9 is treated as T9 and is left unchanged.
        if (input.isNotEmpty() && input.all { it in '2'..'9' }) return this
        val presentation = pinyinPresentation.mergeIntoDefaultGroup(generated)
        val preview = qwertyCandidatePreview(presentation, input)
        return copy(
            candidates = preview.texts,
            candidateScores = preview.scores,
            pinyinPresentation = presentation,
        )
    }
}
