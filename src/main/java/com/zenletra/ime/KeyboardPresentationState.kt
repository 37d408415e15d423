/*
 * Holds the top-strip state as an immutable value: which surface is open, how far the candidate
 * list is disclosed, and whether continuation candidates follow a commit. Every event method
 * returns a copy, so callers must keep the result. The top-level helpers combine this state with
 * the composing text to decide what renders, build T9 and pinyin labels, and order candidates.
 */
package com.zenletra.ime

internal data class KeyboardPresentationState(
    val topSurface: KeyboardTopSurface = KeyboardTopSurface.NONE,
    val candidateDisclosure: CandidateDisclosure = CandidateDisclosure.COLLAPSED,
    val continuationCandidates: Boolean = false,
) {
    fun showTopSurface(surface: KeyboardTopSurface): KeyboardPresentationState =
        copy(topSurface = surface)

    /**
     * Falls back to candidates only when they are eligible and not dismissed; disclosure and
     * continuation are left as they are.
     */
    fun closeTopSurface(candidatesEligible: Boolean): KeyboardPresentationState =
        copy(
            topSurface = availableCandidateSurface(candidatesEligible),
        )

    /**
     * Acts only when the voice surface is open and voice has turned invisible; otherwise it
     * returns this unchanged.
     */
    fun onVoiceStateChanged(
        voiceState: VoiceUiState,
        candidatesEligible: Boolean,
    ): KeyboardPresentationState =
        if (topSurface != KeyboardTopSurface.VOICE || voiceState.visible) this
        else closeTopSurface(candidatesEligible)

    /**
     * New input clears an earlier dismissal by resetting disclosure to COLLAPSED, so candidates
     * return after dismissCandidates.
     */
    fun onInputTransition(candidatesEligible: Boolean): KeyboardPresentationState =
        copy(
            topSurface = if (candidatesEligible) {
                KeyboardTopSurface.CANDIDATES
            } else {
                KeyboardTopSurface.NONE
            },
            candidateDisclosure = CandidateDisclosure.COLLAPSED,
            continuationCandidates = false,
        )

    /**
     * An expanded list stays expanded only while composition remains. Continuation is set only
     * when eligible and nothing remains: eligible with nothing left gives CANDIDATES, COLLAPSED
     * and continuation true.
     */
    fun onAcceptedCommit(
        candidatesEligible: Boolean,
        hasRemainingComposition: Boolean = false,
    ): KeyboardPresentationState =
        copy(
            topSurface = if (candidatesEligible) {
                KeyboardTopSurface.CANDIDATES
            } else {
                KeyboardTopSurface.NONE
            },
            candidateDisclosure = if (
                hasRemainingComposition &&
                candidateDisclosure == CandidateDisclosure.EXPANDED
            ) {
                CandidateDisclosure.EXPANDED
            } else {
                CandidateDisclosure.COLLAPSED
            },
            continuationCandidates = candidatesEligible && !hasRemainingComposition,
        )

    /**
     * A dismissed list stays dismissed until an input transition or commit resets it.
     */
    fun toggleCandidateDisclosure(): KeyboardPresentationState =
        when (candidateDisclosure) {
            CandidateDisclosure.COLLAPSED -> copy(
                candidateDisclosure = CandidateDisclosure.EXPANDED,
            )
            CandidateDisclosure.EXPANDED -> copy(
                candidateDisclosure = CandidateDisclosure.COLLAPSED,
            )
            CandidateDisclosure.DISMISSED -> this
        }

    /**
     * Other surfaces stay open, but DISMISSED stops a later closeTopSurface from falling back to
     * candidates.
     */
    fun dismissCandidates(): KeyboardPresentationState =
        copy(
            topSurface = when (topSurface) {
                KeyboardTopSurface.CANDIDATES -> KeyboardTopSurface.NONE
                else -> topSurface
            },
            candidateDisclosure = CandidateDisclosure.DISMISSED,
            continuationCandidates = false,
        )

    private fun availableCandidateSurface(candidatesEligible: Boolean): KeyboardTopSurface =
        if (candidatesEligible && candidateDisclosure != CandidateDisclosure.DISMISSED) {
            KeyboardTopSurface.CANDIDATES
        } else {
            KeyboardTopSurface.NONE
        }
}

/**
 * The top-left key dispatches a punctuation cycle rather than a digit, so t9KeyLetters leaves it
 * out.
 */
internal val t9KeyRows = listOf(
    listOf(
        T9KeySpec("，。?!", "punctuation:cycle"),
        T9KeySpec("ABC", "t9:2"),
        T9KeySpec("DEF", "t9:3")
    ),
    listOf(
        T9KeySpec("GHI", "t9:4"),
        T9KeySpec("JKL", "t9:5"),
        T9KeySpec("MNO", "t9:6")
    ),
    listOf(
        T9KeySpec("PQRS", "t9:7"),
        T9KeySpec("TUV", "t9:8"),
        T9KeySpec("WXYZ", "t9:9")
    )
)

/**
 * Maps each key's final digit to its lowercase letters, such as '7' to "pqrs".
 */
private val t9KeyLetters = t9KeyRows.flatten()
    .filter { it.dispatchValue.startsWith("t9:") }
    .associate { it.dispatchValue.last() to it.label.lowercase() }

// Keeps the leading previous segments whose spelling still matches the digit input,
// then shows each remaining digit as the first letter of its key.
internal fun pendingT9DisplaySegments(
    input: String,
    previous: List<T9DisplaySegment> = emptyList()
): List<T9DisplaySegment> {
    // Any character outside 2 to 9 discards every segment instead of producing a partial label.
    if (input.isEmpty() || input.any { it !in t9KeyLetters }) return emptyList()
    var cursor = 0
    val segments = mutableListOf<T9DisplaySegment>()
    for (segment in previous) {
        // Only all-lowercase segments that consumed one digit per letter can be matched; the first
        // other segment stops reuse.
        if (segment.text.length != segment.consumedInputLength || segment.text.any { it !in 'a'..'z' }) break
        val digits = t9SyllableDigits(segment.text)
        // For example, segment digits "64" against input "646" from cursor 0 match 2, so the
        // segment is kept whole and the leftover "6" shows as "m".
        val matched = digits.indices.takeWhile { i -> input.getOrNull(cursor + i) == digits[i] }.size
        val accepted = segment.text.take(matched)
        cursor += matched
        if (accepted.isNotEmpty()) {
            segments += T9DisplaySegment(accepted, accepted.length, segment.complete && accepted.length == segment.text.length)
        }
        // A segment cut short ends reuse, because later segments no longer line up with the input.
        if (accepted.length != segment.text.length) break
    }
    input.drop(cursor).forEach { key ->
        segments += T9DisplaySegment(t9KeyLetters.getValue(key).take(1), 1, false)
    }
    return segments
}

internal fun canSwitchKeyboardLayout(layoutEnabled: Boolean, composing: String): Boolean =
    layoutEnabled && composing.isBlank()

internal fun shouldRenderCompositionCandidates(
    composing: String,
    presentation: KeyboardPresentationState
): Boolean = composing.isNotBlank() &&
    presentation.topSurface == KeyboardTopSurface.CANDIDATES &&
    presentation.candidateDisclosure != CandidateDisclosure.DISMISSED

internal fun shouldTransitionOnCompositionInput(topSurface: KeyboardTopSurface): Boolean =
    topSurface != KeyboardTopSurface.AI && topSurface != KeyboardTopSurface.FUNCTION

internal fun showsCompositionCandidates(
    surface: KeyboardTopSurface,
    composing: String,
    continuation: Boolean = false
): Boolean = surface == KeyboardTopSurface.CANDIDATES && (composing.isNotBlank() || continuation)

internal fun showsCandidateRephrase(composing: String, continuation: Boolean): Boolean =
    composing.isBlank() && continuation

/**
 * Tries the T9 segments first, joined with apostrophes, but only if they are plain lowercase, use
 * one digit per letter and spell exactly the composing digits.
 */
internal fun compositionDisplayLabel(
    composing: String,
    isT9Composition: Boolean,
    selectedGroupLabel: String?,
    t9DisplaySegments: List<T9DisplaySegment> = emptyList()
): String? {
    if (composing.isBlank()) return null
    val displaySegments = if (isT9Composition && t9DisplaySegments.isNotEmpty()) {
        t9DisplaySegments.takeIf { segments ->
            segments.all { it.text.isNotEmpty() && it.text.all { ch -> ch in 'a'..'z' } && it.text.length == it.consumedInputLength }
        }?.joinToString("") { it.text }?.takeIf { t9SyllableDigits(it) == composing }
            ?.let { t9DisplaySegments.joinToString("'") { segment -> segment.text } }
    } else {
        null
    }
    if (displaySegments != null) return displaySegments
    val selectedLabel = selectedGroupLabel?.takeIf { it.isNotBlank() }
    // Non-T9 input uses the label only if it matches the composing text apart from apostrophes:
    // "ni'hao" shows for "nihao", while a label "ni" falls back to "nihao".
    if (!isT9Composition) return selectedLabel?.takeIf { it.filterNot { ch -> ch == '\'' } == composing.filterNot { ch -> ch == '\'' } }
        ?: composing
    val selectedInitials = selectedLabel?.filterNot { it == '\'' }.orEmpty()
    if (selectedInitials.isNotEmpty() && selectedInitials.all { it in 'a'..'z' }) {
        val selectedPrefix = t9SyllableDigits(selectedInitials)
        // If t9SyllableDigits("ni") is "64" and composing is "6442", the result is "ni" plus the
        // initials of "42": "ni'g'a".
        if (composing.startsWith(selectedPrefix)) {
            val rest = composing.drop(selectedPrefix.length)
            return if (rest.isEmpty()) selectedLabel else selectedLabel + "'" + rest.compositionDisplayInitials()
        }
    }
    // This is null only when composing holds a character outside 2 to 9.
    return composing.compositionDisplayInitials().ifEmpty { null }
}

private fun String.compositionDisplayInitials(): String =
    pendingT9DisplaySegments(this).joinToString("'") { it.text }

internal fun initialKeyboardPresentationState(
    candidatesEligible: Boolean
): KeyboardPresentationState = KeyboardPresentationState(
    if (candidatesEligible) KeyboardTopSurface.CANDIDATES else KeyboardTopSurface.NONE
)

/**
 * Uses the consumed length of the candidate's source group; the lookup ignores the selected label
 * for T9. A missing group or a length of zero or less falls back to inputLength.
 */
internal fun displayedCandidateConsumedInput(
    groups: List<PinyinCandidateGroup>,
    candidate: String,
    inputLength: Int,
    isT9Composition: Boolean,
    selectedGroupLabel: String?
): Int = candidateSourceGroup(
    groups,
    candidate,
    selectedGroupLabel.takeUnless { isT9Composition }
)?.consumedInputLength?.takeIf { it > 0 } ?: inputLength

/**
 * Puts ranked candidates first, then single-code-point Han candidates from groups without an
 * apostrophe in their label, then all remaining group candidates; distinct keeps each first
 * occurrence. Non-T9 input moves the selected group, or the first group, to the front.
 */
internal fun expandedCompositionCandidates(
    groups: List<PinyinCandidateGroup>,
    selectedGroupLabel: String?,
    rankedCandidates: List<String>,
    isT9Composition: Boolean
): List<String> {
    val selectedGroup = groups.firstOrNull { it.label == selectedGroupLabel } ?: groups.firstOrNull()
    val orderedGroups = if (isT9Composition) groups else (listOfNotNull(selectedGroup) + groups).distinct()
    val singleHanFallback = orderedGroups.asSequence()
        .filterNot { it.label.contains('\'') }
        .flatMap { it.candidates.asSequence() }
        .filter { it.containsHan() && it.codePointCount(0, it.length) == 1 }
        .toList()
    return (rankedCandidates + singleHanFallback + orderedGroups.flatMap { it.candidates }).distinct()
}

internal fun keyboardHasTypingKeys(surface: KeyboardTopSurface): Boolean =
    surface !in setOf(
        KeyboardTopSurface.AI,
        KeyboardTopSurface.MENU,
        KeyboardTopSurface.EMOJI,
        KeyboardTopSurface.FUNCTION,
        KeyboardTopSurface.CLIPBOARD
    )

/**
 * offsets[k] is the input length covered by the first k label characters, capped at input.length.
 * An apostrophe advances the input only if the input has one there too: input "nihao" with label
 * "ni'hao" gives 0,1,2,2,3,4,5.
 */
internal fun compositionDisplayOffsets(input: String, label: String): List<Int> {
    val offsets = mutableListOf(0)
    var inputIndex = 0
    label.forEach { char ->
        if (char == '\'') {
            if (input.getOrNull(inputIndex) == '\'') inputIndex++
        } else {
            inputIndex++
        }
        offsets += inputIndex.coerceAtMost(input.length)
    }
    return offsets
}

/**
 * An equal generation counts as already handled.
 */
internal fun isNewCommitGeneration(current: Long, handled: Long): Boolean = current > handled
