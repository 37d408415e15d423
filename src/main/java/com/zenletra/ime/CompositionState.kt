/*
 * Holds an input method's in-progress composition as an immutable value and turns keypad digits or
 * typed letters into ordered candidate rows. For T9, withT9Input or backspaceT9Input update the
 * digits and drop locked syllables that no longer fit, selectT9Syllable locks a syllable from the
 * last candidate result, replaceT9Candidates ranks the engine's groups into a preview, and submit
 * commits a candidate while keeping unconsumed digits and locks. For QWERTY pinyin, the group
 * methods rebuild the preview through qwertyCandidatePreview, which can blend in groups reached by
 * common spelling confusions. Top-level helpers also decide whether editor selection changes keep
 * or clear the local composition.
 */
package com.zenletra.ime

/**
 * Every method returns a modified copy. candidateScores runs parallel to candidates and is empty
 * when the preview carries no scores. t9LockedInputLengths gives how many input digits each locked
 * syllable consumes; an empty list means each lock consumes its full spelling, which is the form
 * compactT9LockLengths produces. t9NextSyllableInputLengths maps an offered syllable to the digits
 * it would consume.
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
    /**
     * Sorts the engine's groups into three tiers, keeping engine order within a tier, picks one of
     * three preview builders, and stores the groups with the first one selected. Input and locks
     * are not touched; only the candidate rows, next syllables, display segments and their lengths
     * come from the result.
     */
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

        // Example: with input 94664, a group labelled zhong that consumes all five digits spells
        // 94664 and lands in tier 0, while a group consuming three digits lands in tier 2.
        val tiers = (0..2).map { tier ->
            result.groups.filter { group -> t9CandidateTier(group) == tier }
        }
        val groups = tiers.flatten()
        // True once at least two syllables are locked and their digit counts cover the whole
        // input, meaning a full reading has been confirmed; confirmedReadingPreview then builds
        // the row.
        val batchComplete =
            t9LockedSyllables.size >= 2 &&
                t9LockLengths(t9LockedSyllables, t9LockedInputLengths).sum() >= input.length
        // Because groups is tier ordered, this is the first full-length group, and an exactly
        // spelled one whenever any exists.
        val exactGroup = groups.firstOrNull { group ->
            group.consumedInputLength == input.length
        }
        val preview = if (batchComplete) {
            confirmedReadingPreview(groups, input.length)
        } else if (groups.any { group ->
                group.isPrefix && (exactGroup == null || exactGroup.label.contains("'"))
            }) {
            // Reached only when some prefix group exists and there is either no full-length group
            // or the best full-length reading is itself segmented with an apostrophe.
            compositionCandidatePreview(groups, input.length)
        } else {
            // Fallback: interleaves candidates tier by tier, taking index 0 of every group in a
            // tier, then index 1, and so on, skipping decorations and stopping at 48. Example: a
            // tier with groups [a1, a2] and [b1] yields a1, b1, a2 before the next tier starts;
            // the set drops repeats.
            val candidateLimit = MAX_T9_VISIBLE_CANDIDATES
            val candidates = LinkedHashSet<String>()
            for (tierGroups in tiers) {
                val longest = tierGroups.maxOfOrNull { group -> group.candidates.size } ?: 0
                for (index in 0 until longest) {
                    for (group in tierGroups) {
                        val candidate = group.candidates.getOrNull(index)
                            ?.takeIf { candidate -> !isEmojiOrSymbol(candidate) }
                        if (candidate != null) candidates.add(candidate)
                        // The limit is checked at each nesting level because break only leaves the
                        // innermost loop; reaching 48 ends all three loops.
                        if (candidates.size == candidateLimit) break
                    }
                    if (candidates.size == candidateLimit) break
                }
                if (candidates.size == candidateLimit) break
            }
            // Emoji and symbols were kept out of the word rows above; those found in the first
            // three tier-ordered groups are reinserted after the third word.
            val decorativeSuggestions = groups
                .take(3)
                .flatMap { group -> group.candidates.filter { candidate -> isEmojiOrSymbol(candidate) } }
            insertDecorativeSuggestions(candidates.toList(), decorativeSuggestions)
        }
        // Scores are cleared because T9 previews carry no ranking scores; the first tier-ordered
        // group becomes the selected one.
        return copy(
            candidates = preview,
            candidateScores = emptyList(),
            pinyinPresentation = PinyinCandidatePresentation(
                groups = groups,
                selectedGroupLabel = groups.firstOrNull()?.label,
            ),
            t9NextSyllables = result.nextSyllables,
            t9DisplaySegments = result.displaySegments,
            t9NextSyllableInputLengths = result.nextSyllableInputLengths,
        )
    }

    /**
     * Locks a syllable offered by the last candidate result; any other value leaves the state
     * unchanged. When the existing locks already cover all typed digits, the new syllable replaces
     * the last lock instead of being appended. Example: input 64 locked as ni, choosing mi (also
     * 64) gives locks [mi] rather than [ni, mi].
     */
    fun selectT9Syllable(syllable: String): CompositionState {
        if (syllable !in t9NextSyllables) return this
        val revisedLastReading = t9RailRevisesLastSyllable(
            input = input,
            locks = t9LockedSyllables,
            lengths = t9LockedInputLengths,
        )
        val nextLocks = if (revisedLastReading) t9LockedSyllables.dropLast(1) else t9LockedSyllables
        // Lengths of the kept locks, expanded from the compact form so the new entry lines up by
        // index.
        val baseLockLengths = t9LockLengths(t9LockedSyllables, t9LockedInputLengths)
            .take(nextLocks.size)
        // The engine's digit count for this syllable, or its letter count when the result gave
        // none.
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

    /**
     * Sets new digits and keeps only locks that still match them. When the locks covered the old
     * input and the new input extends it, the last lock is shortened to the digits it shares with
     * the new tail, so the added digit can start the next syllable. Example: zhong locked while
     * input is 9466; typing 3 gives 94663, which shares 9466 with the spelling 94664, so that lock
     * now consumes four digits.
     */
    fun withT9Input(updatedInput: String): CompositionState {
        val lockLengths = t9LockLengths(t9LockedSyllables, t9LockedInputLengths).toMutableList()
        if (lockLengths.isNotEmpty() && lockLengths.sum() >= input.length && updatedInput.startsWith(input)) {
            val previousLockedDigits = lockLengths.dropLast(1).sum()
            val lastSyllableDigits = t9SyllableDigits(t9LockedSyllables.last())
            val updatedDigits = updatedInput.drop(previousLockedDigits)
            val changedDigitCount = lastSyllableDigits.zip(updatedDigits)
                .takeWhile { (previous, updated) -> previous == updated }
                .size
            // A zero count means even the first digit differs; the stored length is then left as
            // it was and compatibleT9Locks decides whether the lock survives.
            if (changedDigitCount > 0) {
                lockLengths[lockLengths.lastIndex] = changedDigitCount
            }
        }
        // Locks after the first conflict are dropped, and the lengths are cut to the same count.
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

    /**
     * With locks present, backspace unlocks the last syllable and keeps every digit; only when
     * nothing is locked does it delete the last digit through withT9Input. Empty input stays
     * empty.
     */
    fun backspaceT9Input(): CompositionState {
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

    /**
     * Replaces the QWERTY groups and rebuilds candidates and scores from the resulting selection;
     * selectPinyinGroup and mergeNativePinyinCandidates do the same rebuild after their own
     * presentation change.
     */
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
        // Input made only of digits 2 to 9 is a T9 composition, so native pinyin candidates are
        // not merged into it; empty input still merges.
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

/**
 * False for blank text and for text that is only digits after trimming; anything else qualifies.
 */
internal fun isChineseCompositionCandidate(text: String): Boolean {
    if (text.isBlank()) return false

    return !text.trim().all { it.isDigit() }
}

/**
 * Treats text as a decoration when at least one code point is in a punctuation or symbol category,
 * the 1F000 to 1FAFF block or the keycap mark, and every code point is symbol, punctuation or
 * emoji joining material. Text starting with a letter or digit is rejected unless it contains the
 * keycap mark U+20E3.
 */
internal fun isEmojiOrSymbol(text: String): Boolean {
    if (text.isBlank()) return false
    if (Character.isLetterOrDigit(text.codePointAt(0)) && '\u20E3' !in text) return false
    val cp = text.codePoints().toArray()
    if (cp.any {
        val cat = Character.getType(it)
        // In Java's category numbering, the dash to final quote range spans every punctuation and
        // symbol category, including math, currency and modifier symbols.
        cat == Character.OTHER_SYMBOL.toInt() || it in 0x1F000..0x1FAFF ||
            it == '\u20E3'.code ||
            cat in Character.DASH_PUNCTUATION.toInt()..Character.FINAL_QUOTE_PUNCTUATION.toInt()
    }) {
        // Besides those categories, variation selectors FE0E and FE0F, the zero width joiner 200D,
        // tag characters and, only when a keycap mark is present, digits, # and * are allowed.
        // Example: 1 followed by FE0F and 20E3 passes, while 你好 fails the first-letter check.
        return cp.all {
            val type = Character.getType(it)
            type == Character.OTHER_SYMBOL.toInt() || type == Character.MATH_SYMBOL.toInt() ||
                type == Character.CURRENCY_SYMBOL.toInt() || type == Character.MODIFIER_SYMBOL.toInt() ||
                type == Character.DASH_PUNCTUATION.toInt() || type == Character.START_PUNCTUATION.toInt() ||
                type == Character.END_PUNCTUATION.toInt() || type == Character.INITIAL_QUOTE_PUNCTUATION.toInt() ||
                type == Character.FINAL_QUOTE_PUNCTUATION.toInt() ||
                type == Character.CONNECTOR_PUNCTUATION.toInt() || type == Character.OTHER_PUNCTUATION.toInt() ||
                it in 0x1F000..0x1FAFF || it == 0xFE0F || it == 0xFE0E || it == 0x200D ||
                it == '\u20E3'.code || it in 0xE0020..0xE007F ||
                ('\u20E3'.code in cp && (it in '0'.code..'9'.code || it == '#'.code || it == '*'.code))
        }
    }
    return false
}

internal fun isPunctuationSuggestion(text: String): Boolean {
    return text.isNotEmpty() && text.codePoints().toArray().all {
        val type = Character.getType(it)
        // Types from dash to other punctuation are the dash, start, end, connector and other
        // punctuation categories. Empty text is never punctuation.
        type in Character.DASH_PUNCTUATION.toInt()..Character.OTHER_PUNCTUATION.toInt() || type == Character.INITIAL_QUOTE_PUNCTUATION.toInt() ||
            type == Character.FINAL_QUOTE_PUNCTUATION.toInt()
    }
}

/**
 * Keeps up to three distinct decorations, making sure both a punctuation and a non-punctuation
 * item appear when the input offers each, and places them right after the third word, removing
 * their copies elsewhere. Example: words a, b, c, d with decorations 😀, 🙂, 😎, ， give a, b, c, 😀,
 * 🙂, ，, d. Fewer than three words put the decorations at the end.
 */
internal fun insertDecorativeSuggestions(
    words: List<String>,
    decorations: List<String>
): List<String> {
    val rescuedDecorations = decorations
        .filter { isEmojiOrSymbol(it) }
        .distinct()
    if (rescuedDecorations.isEmpty()) return words

    val decorative = rescuedDecorations.take(3).toMutableList()
    for (punctuation in listOf(true, false)) {
        if (decorative.none { isPunctuationSuggestion(it) == punctuation }) {
            val rescuedPunctuation = rescuedDecorations
                .firstOrNull { isPunctuationSuggestion(it) == punctuation } ?: continue
            // A missing kind replaces the third pick so the total stays at three.
            if (decorative.size == 3) decorative.removeAt(decorative.lastIndex)
            decorative.add(rescuedPunctuation)
        }
    }
    // Rebuilt from the filtered input so the picks keep their original order rather than the order
    // they were added.
    val rescue = rescuedDecorations.filter(decorative::contains)
    val protectedLeading = 3
    val others = words.filterNot(rescue::contains)
    return others.take(protectedLeading) + rescue + others.drop(protectedLeading)
}

/**
 * Orders words before decorations as orderedMixedSuggestions does, then keeps the first 24.
 */
internal fun rankMixedSuggestions(
    values: List<String>,
    chinese: Boolean = true
): List<String> {
    return orderedMixedSuggestions(values, chinese).take(MAX_ASSOCIATION_CANDIDATES)
}

/**
 * Builds the candidate row with a rephrase slot placed after the words scoring above
 * AI_REPHRASE_SCORE. Regular words are reordered so those above the threshold come first,
 * decorations are reinserted after the third word, and the slot goes before the first
 * non-decoration past the leading words, or at the end. Missing scores fall back to
 * recommendationScoreForRank.
 */
internal fun candidateRowWithRephrase(
    suggestions: List<String>,
    scores: List<Int>,
    showRephrase: Boolean
): List<CandidateRowSlot> {
    if (!showRephrase) {
        return suggestions.mapIndexed { i, c -> CandidateRowSlot.Word(c, i) }
    }

    val ranked = suggestions.mapIndexed { i, c ->
        c to (scores.getOrElse(i) { recommendationScoreForRank(i) })
    }
    val decorationCandidates = ranked.filter { (c, _) -> isEmojiOrSymbol(c) }.map { it.first }
    val regular = ranked.filter { (c, _) -> !isEmojiOrSymbol(c) }
    val leading = regular.filter { (_, s) -> s > AI_REPHRASE_SCORE }
    val trailing = regular.filter { (_, s) -> s <= AI_REPHRASE_SCORE }

    val withDecorations = insertDecorativeSuggestions(
        leading.map { it.first } + trailing.map { it.first },
        decorationCandidates
    )
    val fillerPosition = leading.size
    // Example: two leading words and one decoration give w1, w2, w3, 😀, w4; the third
    // non-decoration is w3 at index 2, so the slot goes before it. With no leading words the slot
    // comes first.
    val rephraseIndex = withDecorations.withIndex()
        .filter { !isEmojiOrSymbol(it.value) }
        .getOrNull(fillerPosition)
        ?.index
        ?: withDecorations.size

    val out = mutableListOf<CandidateRowSlot>()
    withDecorations.forEachIndexed { i, c ->
        if (i == rephraseIndex) out.add(CandidateRowSlot.Rephrase)
        out.add(CandidateRowSlot.Word(c, i))
    }
    if (rephraseIndex == withDecorations.size) out.add(CandidateRowSlot.Rephrase)
    // Word indexes count words only, skipping the rephrase slot.
    var wordIndex = 0
    return out.map { slot ->
        if (slot is CandidateRowSlot.Word) CandidateRowSlot.Word(slot.text, wordIndex++)
        else slot
    }
}

/**
 * Trims and deduplicates, sets decorations aside, and puts words for which containsHan holds first
 * in Chinese mode, or words with a letter or digit first otherwise, keeping the original order
 * inside each part; decorations then go after the third word.
 */
internal fun orderedMixedSuggestions(
    values: List<String>,
    chinese: Boolean = true
): List<String> {
    val unique = values
        .map { it.trim() }
        .filter { it.isNotBlank() }
        .distinct()

    val decorations = unique.filter { isEmojiOrSymbol(it) }
    val words = unique.filterNot { isEmojiOrSymbol(it) }
    val wordGroups = if (chinese) {
        words.partition { it.containsHan() }
    } else {
        words.partition { value -> value.any(Char::isLetterOrDigit) }
    }

    return insertDecorativeSuggestions(wordGroups.first + wordGroups.second, decorations).distinct()
}

/**
 * Maps each letter to its phone keypad digit, for example ni to 64 and zhong to 94664. Any
 * character outside a to z, uppercase included, throws IllegalStateException through error.
 */
internal fun t9SyllableDigits(syllable: String): String {
    return syllable.map { char ->
        when (char) {
            in 'a'..'c' -> '2'
            in 'd'..'f' -> '3'
            in 'g'..'i' -> '4'
            in 'j'..'l' -> '5'
            in 'm'..'o' -> '6'
            in 'p'..'s' -> '7'
            in 't'..'v' -> '8'
            in 'w'..'z' -> '9'
            else -> error("Invalid T9 syllable")
        }
    }.joinToString("")
}

/**
 * Per-lock digit counts: a stored count is used only when it lies in 1 to the lock's length,
 * otherwise the full length. Example: locks zhong and guo with lengths [4] give [4, 3].
 */
internal fun t9LockLengths(locks: List<String>, lengths: List<Int> = emptyList()): List<Int> =
    locks.mapIndexed { i, lock ->
        lengths.getOrNull(i)?.takeIf { it in 1..lock.length } ?: lock.length
    }

/**
 * Returns an empty list when every count equals its syllable's length, the default that
 * t9LockLengths restores, so the state stores counts only when some lock is shortened.
 */
internal fun compactT9LockLengths(syllables: List<String>, inputLengths: List<Int>): List<Int> {
    return if (inputLengths == syllables.map { it.length }) emptyList() else inputLengths
}

/**
 * Keeps the leading locks whose concatenated digits stay prefix-compatible with the input and
 * stops at the first conflict. Example: input 6448 with locks ni and hao keeps ni (64) but drops
 * hao, since 64426 and 6448 diverge.
 */
internal fun compatibleT9Locks(
    input: String,
    locks: List<String>,
    lengths: List<Int> = emptyList()
): List<String> {
    val result = mutableListOf<String>()
    val lockLengths = t9LockLengths(locks, lengths)
    var expected = ""
    locks.forEachIndexed { i, lock ->
        if (expected.length >= input.length) return@forEachIndexed
        expected += t9SyllableDigits(lock).take(lockLengths[i])
        if (input.startsWith(expected) || expected.startsWith(input)) {
            result.add(lock)
        } else {
            return result
        }
    }
    return result
}

/**
 * Penalties here are subtracted from rank-based scores when a confused spelling is blended in;
 * this one applies to z, c or s with or without a following h.
 */
internal const val ASPIRATION_CONFUSION_PENALTY = 4

/**
 * Most rows one alternative may add when there are at most two alternatives; with more, the cap is
 * 2.
 */
private const val CONFUSION_HEAD_LIMIT = 4

/**
 * Most alternative rows added across all alternatives together.
 */
private const val CONFUSION_TOTAL_LIMIT = 8

internal const val MAX_ASSOCIATION_CANDIDATES = 24

internal const val MAX_PINYIN_CANDIDATE_GROUPS = 32

internal const val MAX_PINYIN_GROUP_CANDIDATES = 512

internal const val MAX_T9_VISIBLE_CANDIDATES = 48

/**
 * Used for adding or removing the g of ng.
 */
internal const val NASAL_CONFUSION_PENALTY = 8

/**
 * Subtracted from the third and later single-Han exact candidates of a segmented reading.
 */
private const val PARTIAL_CHARACTER_SCORE_DISCOUNT = 6

/**
 * Penalty for a full-length group reached by splitting the typed letters differently within one
 * edit.
 */
private const val TYPO_SPLIT_RECOVERY_PENALTY = 6

/**
 * One code point, so a character stored as a surrogate pair also counts, and containsHan must
 * hold.
 */
internal fun isSingleHanCandidate(text: String): Boolean =
    text.codePointCount(0, text.length) == 1 && text.containsHan()

/**
 * Keeps the first limit entries plus every later single-Han candidate, so single characters
 * survive truncation.
 */
internal fun retainSingleHanInventory(
    values: List<String>,
    limit: Int = MAX_PINYIN_GROUP_CANDIDATES
): List<String> =
    values.filterIndexed { index, candidate -> index < limit || isSingleHanCandidate(candidate) }

/**
 * Finds the group a committed candidate came from. Multi-character candidates prefer the selected
 * group, then the first group holding them. Single Han characters prefer full-length unsegmented
 * non-prefix groups, then unsegmented prefix groups matching the selected label or its first
 * segment, then any holding group. Example: with ni'hao selected and no full-length group holding
 * 你, 你 in prefix group ni is credited to ni.
 */
internal fun candidateSourceGroup(
    groups: List<PinyinCandidateGroup>,
    candidate: String,
    selectedLabel: String? = null
): PinyinCandidateGroup? {
    val candidateGroups = groups.filter { candidate in it.candidates }
    if (!isSingleHanCandidate(candidate)) {
        return candidateGroups.firstOrNull { it.label == selectedLabel }
            ?: candidateGroups.firstOrNull()
    }

    // Longest consumption across all groups, not only those holding the candidate; 0 when groups
    // is empty.
    val fullLength = groups.maxOfOrNull { it.consumedInputLength } ?: 0
    val exactGroups = candidateGroups.filter { group ->
        !group.isPrefix && "'" !in group.label && group.consumedInputLength == fullLength
    }
    exactGroups.firstOrNull { it.label == selectedLabel }?.let { return it }
    exactGroups.firstOrNull()?.let { return it }

    val segmentedGroups = candidateGroups.filter { it.isPrefix && "'" !in it.label }
    segmentedGroups.firstOrNull { group ->
        selectedLabel != null &&
            (group.label == selectedLabel ||
                selectedLabel.startsWith(group.label + "'"))
    }?.let { return it }
    segmentedGroups.firstOrNull()?.let { return it }

    return candidateGroups.firstOrNull { it.label == selectedLabel }
        ?: candidateGroups.firstOrNull()
}

/**
 * Falls back when no group holds the candidate or its recorded length is 0; the selected label
 * plays no part here.
 */
internal fun candidateConsumedInput(
    groups: List<PinyinCandidateGroup>,
    candidate: String,
    fallback: Int
): Int = candidateSourceGroup(groups, candidate)
    ?.consumedInputLength
    ?.takeIf { it > 0 }
    ?: fallback

/**
 * Lazily yields index 0 of every group, then index 1, and so on, dropping decorations, rejected
 * candidates and repeats. Each new iteration starts again from the first group.
 */
private fun compositionCandidatePreviewRoundRobin(
    groups: List<PinyinCandidateGroup>,
    accepts: (PinyinCandidateGroup, String) -> Boolean = { _, _ -> true }
): Sequence<String> = sequence {
    val maxSize = groups.maxOfOrNull { it.candidates.size } ?: 0
    for (index in 0 until maxSize) {
        for (group in groups) {
            val candidate = group.candidates
                .getOrNull(index)
                ?.takeUnless(::isEmojiOrSymbol)
                ?: continue
            if (accepts(group, candidate)) yield(candidate)
        }
    }
}.distinct()

/**
 * Builds a preview from groups that consume all input (or report 0) and groups that consume part
 * of it. When partial unsegmented groups offer multi-character words, a short recommended head is
 * built in steps, then complete words, partial words and phrase starts alternate; otherwise
 * complete candidates precede partial ones. Decorations go after the head, whose length is
 * recommendationCount.
 */
internal fun compositionCandidatePreview(
    groups: List<PinyinCandidateGroup>,
    inputLength: Int
): List<String> {
    val complete = groups.filter {
        it.consumedInputLength == inputLength || it.consumedInputLength == 0
    }
    val partial = groups.filter { it.consumedInputLength in 1 until inputLength }
    val compoundPartial = partial.filter { "'" !in it.label }
    val promotedWords = compositionCandidatePreviewRoundRobin(compoundPartial)
        .filter { !isSingleHanCandidate(it) }

    val selected = linkedSetOf<String>()
    val recommendationCount: Int
    if (promotedWords.any()) {
        val recommended = compositionCandidatePreviewRecommended(complete)
        val partialRecommended = compositionCandidatePreviewRecommended(partial)
        val phraseStarts = promotedWords.iterator()
        // Adds up to count new items from a shared iterator, counting only items not already
        // selected and never passing 48; a count of 0 or less adds nothing. Later calls continue
        // where earlier ones stopped.
        fun take(values: Iterator<String>, count: Int) {
            var used = 0
            while (values.hasNext() && used < count && selected.size < MAX_T9_VISIBLE_CANDIDATES) {
                if (selected.add(values.next())) used++
            }
        }

        // Recommendations from the complete and partial readings lead, then phrase starts follow.
        take(recommended, 1)
        // If no complete group yields a recommended word, any multi-character complete word takes
        // the first slot.
        if (selected.isEmpty()) {
            take(
                compositionCandidatePreviewRoundRobin(complete) { _, candidate ->
                    !isSingleHanCandidate(candidate)
                }.iterator(),
                1
            )
        }
        take(partialRecommended, 1)
        // These top the head up to three items; when it already has three the count is 0 or less
        // and nothing is added. Up to eight phrase starts then follow.
        take(recommended, 3 - selected.size)
        take(partialRecommended, 3 - selected.size)
        take(phraseStarts, 8)
        recommendationCount = selected.size

        // Each round adds up to two complete words, one multi-character partial word and four
        // phrase starts, until 48 items or all three sources run out; every round consumes at
        // least one item, so the loop ends.
        val longWords = compositionCandidatePreviewRoundRobin(complete).iterator()
        val veryShort = compositionCandidatePreviewRoundRobin(partial)
            .filterNot(::isSingleHanCandidate).iterator()
        while (selected.size < MAX_T9_VISIBLE_CANDIDATES &&
            (longWords.hasNext() || veryShort.hasNext() || phraseStarts.hasNext())
        ) {
            take(longWords, 2)
            take(veryShort, 1)
            take(phraseStarts, 4)
        }
    } else {
        // Without phrase starts, the first three items count as the head placed before
        // decorations.
        recommendationCount = 3
        selected += compositionCandidatePreviewRoundRobin(complete).take(MAX_T9_VISIBLE_CANDIDATES)
        if (selected.size < MAX_T9_VISIBLE_CANDIDATES) {
            selected += compositionCandidatePreviewRoundRobin(partial)
                .filterNot(selected::contains)
                .take(MAX_T9_VISIBLE_CANDIDATES - selected.size)
        }
    }

    val words = selected.toList()
    // Only decorations from the first three groups are considered; words holds none because the
    // round robin drops them.
    val decorations = groups.take(3).flatMap { it.candidates }.filter(::isEmojiOrSymbol)
    // insertDecorativeSuggestions is used here only to pick and order up to three decorations;
    // filtering out the words leaves those picks, which are then placed after the head.
    val preserved = insertDecorativeSuggestions(words, decorations)
        .filter(::isEmojiOrSymbol)
    return words.take(recommendationCount) + preserved + words.drop(recommendationCount)
}

/**
 * Multi-character candidates of groups whose exactCandidates is null or non-empty, accepting only
 * exact ones where a set exists.
 */
private fun compositionCandidatePreviewRecommended(groups: List<PinyinCandidateGroup>): Iterator<String> =
    compositionCandidatePreviewRoundRobin(groups.filterNot { it.exactCandidates?.isEmpty() == true }) { group, candidate ->
        !isSingleHanCandidate(candidate) &&
            (group.exactCandidates?.contains(candidate) ?: true)
    }.iterator()

/**
 * Multi-character, non-decoration candidates in group order.
 */
private fun confirmedReadingPreviewWords(group: PinyinCandidateGroup): Sequence<String> =
    group.candidates.asSequence().filter {
        !isSingleHanCandidate(it) && !isEmojiOrSymbol(it)
    }

/**
 * A null or empty exact set means no restriction.
 */
internal fun confirmedReadingPreviewExactWords(
    group: PinyinCandidateGroup
): Sequence<String> {
    val words = confirmedReadingPreviewWords(group)
    val exact = group.exactCandidates
    return if (exact.isNullOrEmpty()) words else words.filter(exact::contains)
}

/**
 * Preview used once at least two syllables are locked: exact words of complete groups, then exact
 * words of segmented prefix groups consuming part of the input, then the other words of complete
 * groups that have an exact set, then every remaining non-decoration candidate of any group,
 * single characters included, capped at 48, with decorations after the third word.
 */
internal fun confirmedReadingPreview(
    groups: List<PinyinCandidateGroup>,
    inputLength: Int
): List<String> {
    val complete = groups.filter {
        it.consumedInputLength == inputLength || it.consumedInputLength == 0
    }
    val compoundPartial = groups.filter {
        it.isPrefix && "'" in it.label &&
            it.consumedInputLength in 1 until inputLength
    }
    val ordered = complete.asSequence().flatMap(::confirmedReadingPreviewExactWords)
        .plus(compoundPartial.asSequence().flatMap(::confirmedReadingPreviewExactWords))
        .plus(complete.asSequence().flatMap { group ->
            val exact = group.exactCandidates
            // Groups without an exact set already gave all their words in the first step, so only
            // groups with one add their non-exact words here.
            confirmedReadingPreviewWords(group)
                .filter { !exact.isNullOrEmpty() && it !in exact }
        }).distinct()
        .plus(groups.asSequence().flatMap { it.candidates.asSequence() }
            .filterNot(::isEmojiOrSymbol))
        .distinct()
        .take(MAX_T9_VISIBLE_CANDIDATES)
        .toList()
    val decorations = groups.take(3)
        .flatMap { it.candidates }
        .filter(::isEmojiOrSymbol)
    return insertDecorativeSuggestions(ordered, decorations)
}

/**
 * Generates alternate spellings of lowercase pinyin, each one confusion away, with a penalty,
 * sorted by penalty then text. z, c or s gains or loses a following h (4); each ng loses its g
 * (8); an n after a vowel gains a g unless a g already follows without a vowel after it (8).
 * Example: zhan yields zan (4) and zhang (8). Input with other characters yields nothing.
 */
internal fun pinyinConfusionKeys(
    input: String,
    syllables: List<String> = emptyList()
): List<Pair<String, Int>> {
    if (input.isEmpty() || input.any { it !in 'a'..'z' }) return emptyList()
    val keys = linkedMapOf<String, Int>()
    fun add(key: String, penalty: Int) {
        // A key reached by several rules keeps its lowest penalty; the input itself and empty keys
        // are never listed.
        if (key.isNotEmpty() && key != input) keys[key] = minOf(keys[key] ?: penalty, penalty)
    }
    input.forEachIndexed { index, ch ->
        if (ch == 'z' || ch == 'c' || ch == 's') {
            if (input.getOrNull(index + 1) == 'h') {
                add(input.removeRange(index + 1, index + 2), ASPIRATION_CONFUSION_PENALTY)
            } else {
                add(input.substring(0, index + 1) + "h" + input.substring(index + 1), ASPIRATION_CONFUSION_PENALTY)
            }
        }
    }
    var searchFrom = 0
    while (true) {
        val index = input.indexOf("ng", searchFrom)
        if (index < 0) break
        searchFrom = index + 2
        add(input.removeRange(index + 1, index + 2), NASAL_CONFUSION_PENALTY)
    }
    input.forEachIndexed { index, ch ->
        if (ch == 'n' && (input.getOrNull(index + 1) != 'g' ||
                input.getOrNull(index + 2)?.let { it in "aeiouv" } == true) &&
            input.getOrNull(index - 1)?.let { it in "aeiouv" } == true
        ) {
            add(input.substring(0, index + 1) + "g" + input.substring(index + 1), NASAL_CONFUSION_PENALTY)
        }
    }
    // For 2 to 8 syllables that spell the input, every pair of syllables starting with z, c or s
    // has both h toggled together at penalty 8. Example: zi, ci gives zhichi.
    if (syllables.size in 2..8 && syllables.joinToString("") == input) {
        val swaps = syllables.map { syllable ->
            buildList {
                if (syllable.isNotEmpty() && syllable[0] in "zcs") {
                    if (syllable.getOrNull(1) == 'h') add(syllable.removeRange(1, 2))
                    else add(syllable[0] + "h" + syllable.substring(1))
                }
            }
        }
        for (left in syllables.indices) for (lv in swaps[left]) {
            for (right in left + 1 until syllables.size) for (rv in swaps[right]) {
                add(
                    syllables.mapIndexed { index, value ->
                        when (index) { left -> lv; right -> rv; else -> value }
                    }.joinToString(""),
                    8
                )
            }
        }
    }
    return keys.entries.sortedWith(compareBy<Map.Entry<String, Int>> { it.value }.thenBy { it.key })
        .map { it.key to it.value }
}

/**
 * True when the strings are equal or differ by one substitution, one swap of adjacent letters, or
 * one inserted or deleted letter. Example: nihao and nhao pass, since skipping i in the longer
 * string aligns the rest.
 */
private fun pinyinEditDistanceAtMostOne(left: String, right: String): Boolean {
    if (kotlin.math.abs(left.length - right.length) > 1) return false
    if (left == right) return true
    if (left.length == right.length) {
        val differences = left.indices.filter { left[it] != right[it] }
        return differences.size <= 1 ||
            (differences.size == 2 && differences[1] == differences[0] + 1 &&
                left[differences[0]] == right[differences[1]] &&
                left[differences[1]] == right[differences[0]])
    }
    val shorter = if (left.length < right.length) left else right
    val longer = if (left.length < right.length) right else left
    var l = 0
    var r = 0
    var skipped = false
    // Walks both strings allowing one skip in the longer; an extra letter left at the end after
    // the loop counts as the single insertion.
    while (l < shorter.length && r < longer.length) {
        if (shorter[l] == longer[r]) { l++; r++; continue }
        if (skipped) return false
        skipped = true
        r++
    }
    return true
}

/**
 * Blends candidates of confusion alternatives into the exact list. Exact words get rank scores,
 * alternatives get rank score minus their penalty, both at least 1, and alternatives are placed
 * before any exact word they outscore. Returns null when no alternative row is added. Decorations
 * stay attached to the word before them, or lead the row with score 40 if they precede every word.
 */
internal fun confusionTolerantRecommendations(
    exact: List<String>,
    alternatives: List<ConfusionAlternative>,
    multiSyllableExact: Boolean = false
): RecommendationPreview? {
    val preferredWords = mutableListOf<String>()
    val prefixDecorations = mutableListOf<String>()
    val groupedDecorations = mutableListOf<MutableList<String>>()
    // Each word opens a new decoration bucket, so bucket i belongs to word i.
    exact.forEach { candidate ->
        if (candidate.isBlank()) return@forEach
        if (isEmojiOrSymbol(candidate)) {
            if (preferredWords.isEmpty()) prefixDecorations.add(candidate)
            else groupedDecorations[groupedDecorations.lastIndex].add(candidate)
        } else {
            preferredWords.add(candidate)
            groupedDecorations.add(mutableListOf())
        }
    }
    data class Row(val text: String, val score: Int, val rank: Int, val exact: Boolean)
    val rows = mutableListOf<Row>()
    val indexByText = linkedMapOf<String, Int>()
    val replacedIndexes = hashSetOf<Int>()
    var preferredHanCount = 0
    // The count is raised before the check, so with a segmented reading the discount applies from
    // the third single-Han exact word on.
    preferredWords.forEachIndexed { rank, candidate ->
        if (multiSyllableExact && isSingleHanCandidate(candidate)) preferredHanCount++
        val preferredPenalty =
            if (multiSyllableExact && isSingleHanCandidate(candidate) && preferredHanCount >= 3) {
                PARTIAL_CHARACTER_SCORE_DISCOUNT
            } else 0
        val score = (recommendationScoreForRank(rank) - preferredPenalty).coerceAtLeast(1)
        rows.add(Row(candidate, score, rank, true))
        indexByText[candidate] = rows.lastIndex
    }
    val seenAlternatives = hashSetOf<String>()
    // Lower penalties are visited first within each round; ties keep the given order.
    val sortedAlternatives = alternatives.sortedBy { it.penalty }
    // Per group: how many rows it inserted, and how far its candidate list was scanned.
    val insertedPerGroup = IntArray(sortedAlternatives.size)
    val candidateDepths = IntArray(sortedAlternatives.size)
    // Each alternative adds at most one row per round, up to maxDepth rows each and 8 in total.
    // Scanning skips blanks, decorations, texts another alternative already added, and exact words
    // that already score at least as high.
    val maxDepth = if (sortedAlternatives.size <= 2) CONFUSION_HEAD_LIMIT else 2
    var inserted = 0
    repeat(CONFUSION_TOTAL_LIMIT) {
        var progressed = false
        sortedAlternatives.forEachIndexed { groupIndex, group ->
            if (inserted >= CONFUSION_TOTAL_LIMIT || insertedPerGroup[groupIndex] >= maxDepth) return@forEachIndexed
            val candidates = group.candidates
            while (candidateDepths[groupIndex] < candidates.size) {
                val rank = candidateDepths[groupIndex]++
                val text = candidates[rank]
                if (text.isBlank() || isEmojiOrSymbol(text) || text in seenAlternatives) continue
                val score = (recommendationScoreForRank(rank) - group.penalty).coerceAtLeast(1)
                val existingIndex = indexByText[text]
                if (existingIndex != null) {
                    if (rows[existingIndex].score >= score) continue
                    // An alternative that outscores an exact word replaces that exact row, and the
                    // word's decorations move with it.
                    replacedIndexes.add(existingIndex)
                }
                rows.add(Row(text, score, rank, false))
                seenAlternatives.add(text)
                insertedPerGroup[groupIndex]++
                inserted++
                progressed = true
                break
            }
        }
        if (!progressed) return@repeat
    }
    if (inserted == 0) return null
    // Alternatives ordered by score, ties by their rank within their own group.
    val preferredSorted = rows.filter { !it.exact }
        .sortedWith(compareByDescending<Row> { it.score }.thenBy { it.rank })
    var preferredCursor = 0
    var originalRank = 0
    val merged = mutableListOf<Row>()
    // Exact rows come first in rows and in rank order, so originalRank equals their index. Before
    // each one, every pending alternative scoring higher, or equal with a lower rank, is emitted;
    // replaced exact rows are skipped.
    rows.forEach { row ->
        if (row.exact) {
            while (preferredCursor < preferredSorted.size) {
                val next = preferredSorted[preferredCursor]
                if (next.score > row.score ||
                    (next.score == row.score && next.rank < row.rank)
                ) {
                    merged.add(next)
                    preferredCursor++
                } else break
            }
            if (originalRank !in replacedIndexes) merged.add(row)
            originalRank++
        }
    }
    // Alternatives scoring below every exact word go last.
    while (preferredCursor < preferredSorted.size) {
        merged.add(preferredSorted[preferredCursor])
        preferredCursor++
    }
    val suggestions = ArrayList<String>(
        merged.size + prefixDecorations.size + groupedDecorations.sumOf { it.size }
    )
    val scores = ArrayList<Int>(suggestions.size)
    suggestions.addAll(prefixDecorations)
    // Decorations get a fixed score of 40.
    repeat(prefixDecorations.size) { scores.add(40) }
    merged.forEach { row ->
        suggestions.add(row.text)
        scores.add(row.score)
        val preferredIndex = indexByText[row.text]
        // Decorations follow their exact word's row, or the alternative row with the same text
        // that replaced it.
        if (preferredIndex != null && (row.exact || preferredIndex in replacedIndexes)) {
            groupedDecorations.getOrElse(preferredIndex) { emptyList() }.forEach { decoration ->
                suggestions.add(decoration)
                scores.add(40)
            }
        }
    }
    return RecommendationPreview(suggestions, scores)
}

/**
 * Builds QWERTY candidates and scores for the selected group. Scores are returned only when
 * confusion alternatives are blended in; otherwise the selected group's candidates come back
 * unscored. No selection yields an empty preview.
 */
internal fun qwertyCandidatePreview(
    presentation: PinyinCandidatePresentation,
    rawInput: String
): RecommendationPreview {
    val inputLength = rawInput.length
    val selectedGroup = presentation.selectedGroup
        ?: return RecommendationPreview(emptyList(), emptyList())
    val typedSegmented = "'" in selectedGroup.label
    // For a segmented selection, prefix groups matching its leading segments are interleaved with
    // it through compositionCandidatePreview. Example: with ni'hao selected, a prefix group
    // labelled ni qualifies.
    val groupCandidates = if (!typedSegmented) selectedGroup.candidates else {
        val suffixGroups = presentation.groups.filter { group ->
            group.isPrefix && selectedGroup.label.startsWith(group.label + "'")
        }
        if (suffixGroups.isEmpty()) selectedGroup.candidates
        else compositionCandidatePreview(listOf(selectedGroup) + suffixGroups, inputLength)
    }

    // Blending applies only to the default first group and only when the typed input has no
    // apostrophe.
    if ("'" in rawInput || selectedGroup.label != presentation.groups.firstOrNull()?.label) {
        return RecommendationPreview(groupCandidates, emptyList())
    }

    // When the selected reading covers only part of 3 to 16 typed characters, full-length
    // non-prefix groups with usable candidates (exact ones where a set exists) become alternatives
    // at penalty 4.
    if (inputLength in 3..16 &&
        selectedGroup.consumedInputLength in 1 until inputLength
    ) {
        val alternatives = presentation.groups.mapNotNull { group ->
            if (group.label == selectedGroup.label || group.isPrefix ||
                group.consumedInputLength != inputLength
            ) return@mapNotNull null
            val candidates = group.candidates.filter {
                !isEmojiOrSymbol(it) && (group.exactCandidates?.contains(it) ?: true)
            }
            if (candidates.isEmpty()) null
            else ConfusionAlternative(ASPIRATION_CONFUSION_PENALTY, candidates)
        }
        if (alternatives.isNotEmpty()) {
            return confusionTolerantRecommendations(
                groupCandidates, alternatives, false
            ) ?: RecommendationPreview(groupCandidates, emptyList())
        }
    }

    // Otherwise alternatives come from confusion keys of the selected label with apostrophes
    // removed; swap pairs need the segments, so they are passed only for a segmented selection.
    val preferredLabel = selectedGroup.label.replace("'", "")
    val normalizedRawInput = rawInput.lowercase().filter { it in 'a'..'z' }
    val inputViableForConfusion = preferredLabel.length in 1..16 ||
        normalizedRawInput.length in 1..16
    if (!inputViableForConfusion) {
        return RecommendationPreview(groupCandidates, emptyList())
    }

    val preferredSegments = selectedGroup.label.split("'")
    val dynamicKeys = if (preferredLabel.length in 1..16) {
        pinyinConfusionKeys(
            preferredLabel,
            if (typedSegmented) preferredSegments else emptyList()
        ).toMap()
    } else emptyMap()
    val alternatives = presentation.groups.mapNotNull { group ->
        if (group.label == selectedGroup.label || group.isPrefix) return@mapNotNull null
        val groupLabel = group.label.replace("'", "")
        // A group whose flattened label is a confusion key takes that penalty. Otherwise a
        // segmented group can qualify as a typo split when the selected reading has no exact words
        // or more letters than were typed, and the group has exact words, consumes all input, has
        // fewer segments, and its letters are within one edit of the typed letters.
        val dynamicPenalty = dynamicKeys[groupLabel]
            ?: if (typedSegmented && "'" in group.label &&
                normalizedRawInput.length in 4..16
            ) {
                val selectedExact = selectedGroup.exactCandidates
                val preferredTruncated =
                    (selectedExact?.isEmpty() == true) ||
                        preferredLabel.length > normalizedRawInput.length
                if (preferredTruncated && group.exactCandidates?.isNotEmpty() == true &&
                    group.consumedInputLength == inputLength &&
                    group.label.split("'").size < preferredSegments.size &&
                    pinyinEditDistanceAtMostOne(normalizedRawInput, groupLabel)
                ) {
                    TYPO_SPLIT_RECOVERY_PENALTY
                } else null
            } else null
        dynamicPenalty?.let { ConfusionAlternative(it, group.candidates) }
    }
    // The segmented flag turns on the single-Han discount for exact words.
    return if (alternatives.isEmpty()) RecommendationPreview(groupCandidates, emptyList())
    else confusionTolerantRecommendations(
        groupCandidates, alternatives, typedSegmented
    ) ?: RecommendationPreview(groupCandidates, emptyList())
}

/**
 * Chinese text is inserted unchanged. Other text loses trailing whitespace and gains one trailing
 * space, plus a leading space when nothing is composing and the preceding character is a letter or
 * digit. Example: hello after abc gives ' hello '.
 */
internal fun candidateEditorText(
    text: String,
    chinese: Boolean,
    hasComposition: Boolean,
    precedingContext: String
): String {
    return if (chinese) {
        text
    } else {
        val separator = if (!hasComposition && precedingContext.lastOrNull()?.isLetterOrDigit() == true) " " else ""
        separator + text.trimEnd() + " "
    }
}

/**
 * True when the locks consume every typed digit, so the next rail choice revises the last lock
 * instead of adding one. False for empty input or no locks.
 */
internal fun t9RailRevisesLastSyllable(
    input: String,
    locks: List<String>,
    lengths: List<Int> = emptyList()
): Boolean = input.isNotEmpty() && locks.isNotEmpty() &&
    t9LockLengths(locks, lengths).sum() >= input.length

/**
 * Predicts the editor range of composing text: it starts where the previous prediction started, or
 * at the lower selection edge when there is none (a negative edge gives null), and ends after the
 * text. expectedEnds gathers every end predicted so far, deduplicated, keeping the last 64.
 * Example: previous 10 to 12 with ends [11, 12] and composing abc give 10 to 13 with ends [11, 12,
 * 13].
 */
internal fun pendingOwnedQwertyCompositionRange(
    previous: OwnedQwertyCompositionRange?,
    selectionStart: Int,
    selectionEnd: Int,
    composing: String
): OwnedQwertyCompositionRange? {
    if (composing.isEmpty()) return null
    val start = previous?.start ?: run {
        if (selectionStart < 0 || selectionEnd < 0) return null
        minOf(selectionStart, selectionEnd)
    }
    val expected = start + composing.length
    return OwnedQwertyCompositionRange(
        start = start,
        end = expected,
        expectedEnds = (previous?.expectedEnds.orEmpty() + listOfNotNull(previous?.end, expected))
            .distinct()
            .takeLast(64)
    )
}

/**
 * Decides whether an editor selection update keeps the local composition. Empty input always keeps
 * it; T9 keeps it only if the selection did not move. For QWERTY, two early cases keep the
 * existing prediction; otherwise the reported span becomes a validated range, kept only if its
 * length equals the input length, the caret is collapsed at its end, and it matches the previous
 * prediction when one exists.
 */
internal fun reconcileLocalCompositionSelection(
    composition: CompositionState,
    isT9Composition: Boolean,
    ownedQwertyRange: OwnedQwertyCompositionRange?,
    oldSelectionStart: Int,
    oldSelectionEnd: Int,
    newSelectionStart: Int,
    newSelectionEnd: Int,
    candidatesStart: Int,
    candidatesEnd: Int
): CompositionSelectionReconciliation {
    if (composition.input.isEmpty()) {
        return CompositionSelectionReconciliation(
            LocalCompositionSelectionAction.RETAIN, null, false
        )
    }
    if (isT9Composition) {
        return CompositionSelectionReconciliation(
            if (oldSelectionStart == newSelectionStart && oldSelectionEnd == newSelectionEnd) {
                LocalCompositionSelectionAction.RETAIN
            } else {
                LocalCompositionSelectionAction.CLEAR
            },
            null,
            false
        )
    }
    if (ownedQwertyRange != null &&
        candidatesStart == ownedQwertyRange.start &&
        candidatesEnd in ownedQwertyRange.expectedEnds &&
        candidatesEnd != ownedQwertyRange.end &&
        newSelectionStart == newSelectionEnd &&
        newSelectionEnd == candidatesEnd
    ) {
        // The editor reports one of the expected intermediate ends of the owned
        // range with a collapsed caret there, so the local input is kept.
        return CompositionSelectionReconciliation(
            LocalCompositionSelectionAction.RETAIN,
            ownedQwertyRange,
            true
        )
    }
    if (ownedQwertyRange != null &&
        ownedQwertyRange.expectedEnds.isNotEmpty() &&
        !ownedQwertyRange.validated &&
        candidatesStart < 0 && candidatesEnd < 0 &&
        oldSelectionStart == newSelectionStart &&
        oldSelectionEnd == newSelectionEnd
    ) {
        // No composing range reported and the selection did not move: keep the
        // pending expectation without creating a range.
        return CompositionSelectionReconciliation(
            LocalCompositionSelectionAction.RETAIN,
            ownedQwertyRange,
            true
        )
    }

    val range = OwnedQwertyCompositionRange(
        start = candidatesStart,
        end = candidatesEnd,
        validated = true,
        expectedEnds = ownedQwertyRange?.expectedEnds.orEmpty()
    )
    val exactlyOwnsCompositionRange =
        candidatesStart >= 0 && candidatesEnd >= candidatesStart &&
            candidatesEnd - candidatesStart == composition.input.length
    val collapsedAtOwnedEdge =
        newSelectionStart == newSelectionEnd && newSelectionEnd == candidatesEnd
    val matchesExpectedRange =
        ownedQwertyRange == null ||
            (ownedQwertyRange.start == candidatesStart && ownedQwertyRange.end == candidatesEnd)
    return if (exactlyOwnsCompositionRange && collapsedAtOwnedEdge && matchesExpectedRange) {
        CompositionSelectionReconciliation(
            LocalCompositionSelectionAction.RETAIN, range, false
        )
    } else {
        CompositionSelectionReconciliation(
            LocalCompositionSelectionAction.CLEAR, null, false
        )
    }
}

/**
 * During a restart, keeps a QWERTY Chinese composition only if the owned range is validated (or
 * pending acknowledgement is allowed), has the input's length, and the caret is collapsed at its
 * end; with pending acknowledgement the caret may also sit at the range start or at any expected
 * end.
 */
internal fun shouldPreserveCompositionOnRestart(
    restarting: Boolean,
    composition: CompositionState,
    chineseComposition: Boolean,
    isT9Composition: Boolean,
    ownedQwertyRange: OwnedQwertyCompositionRange?,
    initialSelectionStart: Int,
    initialSelectionEnd: Int,
    allowPendingAcknowledgement: Boolean = false
): Boolean = restarting &&
    chineseComposition &&
    composition.input.isNotEmpty() &&
    !isT9Composition &&
    ownedQwertyRange != null &&
    (ownedQwertyRange.validated || allowPendingAcknowledgement) &&
    ownedQwertyRange.end - ownedQwertyRange.start == composition.input.length &&
    initialSelectionStart == initialSelectionEnd &&
    (initialSelectionEnd == ownedQwertyRange.end ||
        allowPendingAcknowledgement &&
        initialSelectionEnd in (ownedQwertyRange.expectedEnds + ownedQwertyRange.start))

/**
 * The selected reading's label when it is not blank, otherwise the raw input.
 */
internal fun compositionLearningKey(composition: CompositionState): String =
    composition.pinyinPresentation.selectedGroup?.label
        ?.takeIf { it.isNotBlank() } ?: composition.input

/**
 * Recognises the selection update caused by committing part of a T9 composition, so the remaining
 * digits are kept. The pending record must belong to the current editor generation, have a
 * positive delta and see a collapsed new caret; when all three expected coordinates were recorded
 * they must match exactly.
 */
internal fun preservesT9RemainderAfterOwnCommit(
    pending: PendingT9SelectionAdvance?,
    editorGeneration: Long,
    oldSelectionStart: Int,
    oldSelectionEnd: Int,
    newSelectionStart: Int,
    newSelectionEnd: Int
): Boolean {
    if (pending == null ||
        pending.editorGeneration != editorGeneration ||
        pending.delta <= 0 ||
        newSelectionStart != newSelectionEnd
    ) return false

    val expectedOldStart = pending.expectedOldStart
    val expectedOldEnd = pending.expectedOldEnd
    val expectedNewEnd = pending.expectedNewEnd
    if (expectedOldStart != null && expectedOldEnd != null && expectedNewEnd != null) {
        return oldSelectionStart == expectedOldStart &&
            oldSelectionEnd == expectedOldEnd &&
            newSelectionEnd == expectedNewEnd
    }

    // Without recorded coordinates, require a collapsed caret that advanced by the delta.
    return oldSelectionStart == oldSelectionEnd &&
        newSelectionEnd == oldSelectionEnd + pending.delta
}

/**
 * Returns up to limit characters before the cursor, minus the composing text when the owned QWERTY
 * range ends at a collapsed caret, has the input's length and the text ends with the input.
 * Example: 我爱ni with input ni gives 我爱.
 */
internal fun precedingContextBeforeComposition(
    textBeforeCursor: String,
    composition: CompositionState,
    isT9Composition: Boolean,
    cursorStart: Int,
    cursorEnd: Int,
    ownedQwertyRange: OwnedQwertyCompositionRange?,
    limit: Int = 48
): String {
    val rawInput = composition.input
    val stripCurrentComposition = !isT9Composition && rawInput.isNotEmpty() &&
        ownedQwertyRange != null &&
        cursorStart == cursorEnd &&
        cursorEnd == ownedQwertyRange.end &&
        ownedQwertyRange.end - ownedQwertyRange.start == rawInput.length &&
        textBeforeCursor.endsWith(rawInput)
    val context = if (stripCurrentComposition) {
        textBeforeCursor.dropLast(rawInput.length)
    } else {
        textBeforeCursor
    }
    return context.takeLast(limit)
}

/**
 * Normalizes labels to lowercase letters and apostrophes, merges groups sharing a label, and
 * bounds the result. Candidates are trimmed, non-blank and unique, and past 515 per label only
 * single Han characters are added. The first 32 labels are kept, plus later labels that some
 * prefix group uses verbatim.
 */
internal fun boundedPinyinCandidateGroups(
    groups: List<PinyinCandidateGroup>
): List<PinyinCandidateGroup> {
    val merged = linkedMapOf<String, MutableList<String>>()
    groups.forEach { group ->
        val label = group.label.trim().lowercase().filter { it in 'a'..'z' || it == '\'' }
        if (label.isBlank()) return@forEach
        val target = merged.getOrPut(label) { mutableListOf() }
        group.candidates.asSequence()
            .map { it.trim() }
            .filter { it.isNotBlank() }
            .filterNot(target::contains)
            .filter { target.size < 515 ||
                isSingleHanCandidate(it) }
            .forEach(target::add)
    }
    return merged.entries.asSequence()
        .filterIndexed { index, entry ->
            index < MAX_PINYIN_CANDIDATE_GROUPS || groups.any {
                it.label == entry.key && it.isPrefix
            }
        }
        .map { entry ->
        val candidates = entry.value.toList()
        // Consumption and exact sets match on the normalized label, but syllableInputLengths and
        // isPrefix match the verbatim label, so a label changed by normalization gets empty
        // lengths and false. exactCandidates is the union over the merged groups, or null if any
        // of them had none.
        PinyinCandidateGroup(
            label = entry.key,
            candidates = candidates,
            consumedInputLength = groups.firstOrNull { group ->
                group.label.trim().lowercase().filter { it in 'a'..'z' || it == '\'' } == entry.key
            }?.consumedInputLength ?: 0,
            syllableInputLengths = groups.firstOrNull { it.label == entry.key }
                ?.syllableInputLengths.orEmpty(),
            isPrefix = groups.firstOrNull { it.label == entry.key }?.isPrefix ?: false,
            exactCandidates = groups
                .filter { group ->
                    group.label.trim().lowercase().filter { it in 'a'..'z' || it == '\'' } == entry.key
                }
                .takeIf { sameLabel ->
                    sameLabel.all { it.exactCandidates != null }
                }
                ?.flatMap { it.exactCandidates.orEmpty() }
                ?.toSet()
        )
    }.toList()
}

/**
 * Commits the candidate as consuming the whole input.
 */
internal fun CompositionState.submit(
    candidate: String,
    commitText: (String) -> Boolean
): CompositionSubmission = submit(candidate, input.length, commitText)

/**
 * Commits through commitText, which is not called for blank text; a blank or refused commit
 * returns the unchanged state. On success the consumed prefix of input is removed, and locks are
 * dropped through the one whose cumulative end equals the consumed length exactly, or all of them
 * when no lock ends there. No remaining digits gives a fresh empty state; otherwise candidates and
 * groups start empty.
 */
internal fun CompositionState.submit(
    candidate: String,
    consumedInputLength: Int,
    commitText: (String) -> Boolean
): CompositionSubmission {
    if (candidate.isBlank() || !commitText(candidate)) {
        return CompositionSubmission(false, nextState = this)
    }

    // Lengths outside 0 to the input length are clamped, so drop never receives a negative count.
    val consumed = consumedInputLength.coerceIn(0, input.length)
    val remaining = input.drop(consumed)
    val lockLengths = t9LockLengths(t9LockedSyllables, t9LockedInputLengths)
    // Index of the lock whose end matches the consumed input exactly, if any.
    val firstUnconsumedLock = run {
        var covered = 0
        // Example: lock lengths [2, 3] with 2 consumed stop at index 0 with covered 2, so one lock
        // goes and the second stays; with 3 consumed covered reaches 5, not 3, so every lock is
        // dropped.
        val index = lockLengths.indexOfFirst {
            covered += it
            covered >= consumed
        }
        index.takeIf { consumed > 0 && covered == consumed }
    }
    val dropCount = firstUnconsumedLock?.plus(1) ?: t9LockedSyllables.size
    val nextLocks = t9LockedSyllables.drop(dropCount)
    val nextState = if (remaining.isEmpty()) {
        CompositionState()
    } else {
        CompositionState(
            input = remaining,
            t9LockedSyllables = nextLocks,
            t9LockedInputLengths = compactT9LockLengths(
                nextLocks,
                lockLengths.drop(dropCount)
            )
        )
    }
    return CompositionSubmission(true, candidate, nextState)
}

/**
 * Commits the raw typed input as text, consuming all of it.
 */
internal fun CompositionState.submitRawEnglish(
    commitText: (String) -> Boolean
): CompositionSubmission = submit(input, commitText)
