/*
 * Builds and scores English association suggestions. englishAssociationCandidates interleaves base
 * words with phrases made from each word plus its continuations and ranks the list through
 * rankMixedSuggestions. scoreEnglishAssociations then scores entries by position, with separate
 * rank counters for personal and other entries.
 */
package com.zenletra.ime

internal fun scoreEnglishAssociations(
    texts: List<String>,
    personal: Set<String>
): List<ScoredText> {
    var baseRank = 0
    var personalRank = 0
    return texts.map { text ->
        val score = when {
            // Emoji or symbols always score 40. Personal entries score at least 51 and do not
            // advance the base rank.
            isEmojiOrSymbol(text) -> 40
            personal.contains(englishLookupKey(text)) ->
                maxOf(recommendationScoreForRank(personalRank++), 51)
            else -> recommendationScoreForRank(baseRank++)
        }
        ScoredText(text, score)
    }
}

internal fun englishAssociationCandidates(
    base: List<String>,
    continuations: (String) -> List<String>
): List<String> {
    // Evaluated lazily: at most three continuations per base word, in base order, each joined as
    // "word continuation".
    val generated = base.asSequence().flatMap { word ->
        continuations(word).asSequence().take(3).map { "$word $it" }
    }.iterator()
    val result = mutableListOf<String>()
    val seen = mutableSetOf<String>()
    var usefulCount = 0

    fun append(text: String) {
        result += text
        val normalized = text.trim()
        // Blanks and duplicates stay in result; they are only left out of the useful count.
        if (normalized.isBlank() || !seen.add(normalized)) return
        if (!isEmojiOrSymbol(normalized) &&
            normalized.any { it.isLetterOrDigit() }
        ) usefulCount++
    }
    // Order: first eight base entries, up to eight phrases, the rest of base, then more phrases.
    base.take(8).forEach(::append)
    repeat(8) { if (generated.hasNext()) append(generated.next()) }
    base.drop(8).forEach(::append)
    // Keeps drawing phrases until 24 distinct useful entries exist, or drains every phrase when
    // any base entry is blank.
    while ((base.any { it.isBlank() } || usefulCount < 24) && generated.hasNext()) {
        append(generated.next())
    }
    return rankMixedSuggestions(result, chinese = false)
}
