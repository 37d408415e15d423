/*
 * Suggests English words and phrases for typed text, and follow-up phrases for committed text. It
 * draws on a PinyinLexicon's word list, next-phrase table and typo map, plus a persisted choice
 * memory. Choices are stored under "en:p:<typed key>", "en:words" and "en:c:<last one to three
 * context words>" scopes, and the same scopes are read back to promote candidates. The word index,
 * continuation index and normalised typo map are built lazily and dropped together, so they are
 * rebuilt from the current lexicon on next use.
 */
package com.zenletra.ime

import android.content.SharedPreferences
import kotlin.math.abs

/**
 * Passed to CandidatePreferenceMemory.load as the entry normaliser. It rewrites the key part of
 * "en:p:" and "en:c:" scopes and the text of all three English scopes with englishLookupKey.
 * Entries in any other scope come back unchanged.
 */
internal fun normalizeEnglishChoice(
    item: CandidateChoiceStatistic
): CandidateChoiceStatistic {
    val scope = when {
        item.scope.startsWith("en:p:") ->
            "en:p:${englishLookupKey(item.scope.removePrefix("en:p:"))}"
        item.scope.startsWith("en:c:") ->
            "en:c:${englishLookupKey(item.scope.removePrefix("en:c:"))}"
        item.scope == "en:words" -> item.scope
        else -> return item
    }
    return item.copy(
        scope = scope,
        text = englishLookupKey(item.text)
    )
}

class EnglishSuggestionEngine(
    private var lexicon: PinyinLexicon = PinyinLexicon.fixture(),
    preferences: SharedPreferences? = null,
    choiceStore: CandidateStatisticsStore? = null,
) {
    private val choiceMemory = CandidatePreferenceMemory.load(preferences, "en_choice_statistics", choiceStore, ::normalizeEnglishChoice)
    /**
     * Null until first use; candidates, prepare and continuationIndex fill these in, and
     * releaseTransientCaches clears them.
     */
    private var wordIndex: EnglishWordIndex? = null
    private var continuationIndex: ContinuationIndex? = null
    private var normalizedTypos: Map<String, String>? = null

    /**
     * These getters read the current lexicon on every access, so a replaced lexicon takes effect
     * immediately.
     */
    private val words: List<String> get() = lexicon.englishWords
    private val next: Map<String, List<String>> get() = lexicon.englishNext
    private val typoCorrections: Map<String, String> get() = lexicon.englishTypos

    /**
     * Builds both indexes eagerly; the typo map still waits for the first single-word lookup.
     */
    fun prepare() { if (wordIndex == null) wordIndex = EnglishWordIndex(words); continuationIndex() }

    fun releaseTransientCaches() { continuationIndex = null; wordIndex = null; normalizedTypos = null }

    /**
     * Selections that are blank or longer than 128 characters after normalisation are ignored.
     * Example: raw "pa", choice "park", context "see you at the" records park under en:p:<key of
     * "pa">, en:words, en:c:you at the, en:c:at the and en:c:the. A blank raw skips the en:p
     * entry.
     */
    fun recordChoice(raw: String, choice: String, context: String) {
        val selected = englishLookupKey(choice)
        if (selected.isBlank() || selected.length > 128) return
        val context3 = contextTokens(context).takeLast(3)
        val entries = buildList {
            if (raw.isNotBlank()) add("en:p:${englishLookupKey(raw)}" to selected)
            add("en:words" to selected)
            (context3.size downTo 1).forEach { count ->
                add("en:c:${context3.takeLast(count).joinToString(" ")}" to selected)
            }
        }
        choiceMemory.recordAll(entries)
    }

    fun replaceLexicon(replacement: PinyinLexicon) {
        lexicon = replacement
        releaseTransientCaches()
    }

    fun candidates(raw: String, context: String = ""): List<String> {
        val typed = raw.trimStart()
        val lastBoundary = typed.indexOfLast(Char::isWhitespace)
        // Text containing whitespace is split at the last whitespace. "good mor" becomes committed
        // "good " and current "mor". The current word is completed recursively with the committed
        // text added to the context; a trailing space asks for associations instead.
        if (lastBoundary >= 0) {
            val committed = typed.take(lastBoundary + 1)
            val current = typed.drop(lastBoundary + 1)
            val committedContext = "$context $committed"
            val prefixed = if (current.isEmpty()) associations(committedContext) else candidates(current, committedContext)
            val typedKey = englishLookupKey(typed)
            val committedPrefix = committed.lowercase().replace('’', '\'')
            val currentKey = englishLookupKey(current)
            // Learned whole-phrase choices that continue the committed text
            val learnedCompletions = (choiceMemory.choices("en:p:$typedKey") + choiceMemory.choices("en:words"))
                .filter { choice ->
                    if (!choice.startsWith(committedPrefix)) return@filter false
                    val remainder = choice.drop(committedPrefix.length)
                    choice.startsWith(typedKey) ||
                        (currentKey.length >= 4 && remainder.none(Char::isWhitespace) && editDistanceAtMostOne(currentKey, remainder))
                }
                .map { committed + preserveCase(current, it.drop(committedPrefix.length)) }
            val merged = (prefixed.map { committed + it } + learnedCompletions).distinct()
            // Maps each lookup key to its position in the choice-memory ranking; candidates
            // missing from it sort last.
            val ranks = choiceMemory.rank(listOf("en:p:$typedKey", "en:words"), merged.map(::englishLookupKey))
                .withIndex()
                .associate { it.value to it.index }
            val (matching, other) = merged.filter { it != typed }
                .sortedBy { ranks[englishLookupKey(it)] ?: Int.MAX_VALUE }
                .partition { englishLookupKey(it).startsWith(typedKey) }
            // Result: the typed text, up to eight candidates extending it, up to four others, then
            // the remaining extending ones. Other non-extending candidates are dropped, and the
            // total is capped at 24.
            return (listOf(typed) + matching.take(8) + other.take(4) + matching.drop(8)).distinct().take(24)
        }
        val key = englishLookupKey(typed)
        if (key.isBlank()) return emptyList()
        val index = wordIndex ?: EnglishWordIndex(words).also { wordIndex = it }
        val learned = choiceMemory.choices("en:words")
        val prefix = index.prefix(key)
        val prefixMatches = learned.asSequence().filter { it.startsWith(key) } + prefix.asSequence()
        val contextualLearned = choiceMemory.choices("en:p:$key")
        // Only context-derived phrases are used here; the lexicon's defaults are excluded.
        val contextAssociations = associationBase(context, includeDefaults = false)
        // Words of four or more letters also accept context phrases one edit away that do not
        // merely extend the key, at most four.
        val nearAssociations = if (key.length >= 4) {
            contextAssociations.asSequence()
                .filter { candidate -> !candidate.startsWith(key) && editDistanceAtMostOne(key, candidate) }
                .distinct()
                .take(4)
                .toList()
        } else emptyList()
        val typos = normalizedTypos ?: typoCorrections.entries
            .associate { (typo, correction) -> englishLookupKey(typo) to englishLookupKey(correction) }
            .also { normalizedTypos = it }
        val corrections = buildList {
            typos[key]?.let(::add)
            // Adds up to two apostrophe spellings one letter longer that reduce to the key, such
            // as "don't" for "dont" when the index has it.
            if (key.length in 2..6 && "'" !in key) {
                index.nearbyLength(key.length + 1)
                    .filter { variant -> variant.contains('\'') && variant.replace("'", "") == key }
                    .take(2)
                    .forEach(::add)
            }
            // Longer keys also take learned words within one edit, near associations, and the four
            // best-tiered of the first sixteen one-edit words from the index.
            if (key.length >= 4) {
                (contextualLearned.asSequence() + learned.asSequence()).filter { editDistanceAtMostOne(key, it) }.forEach(::add)
                addAll(nearAssociations)
                index.nearbyLength(key.length)
                    .filter { !it.startsWith(key) && editDistanceAtMostOne(key, it) }
                    .take(16)
                    .toList()
                    .sortedBy { englishCorrectionTier(key, it) }
                    .take(4)
                    .forEach(::add)
            } else if (key.length == 3 && prefix.firstOrNull() != key) {
                index.nearbyLength(3)
                    .filter { it.length >= 3 && !it.startsWith(key) && editDistanceAtMostOne(key, it) && englishCorrectionTier(key, it) == 0 }
                    .take(4)
                    .forEach(::add)
            }
        }
        // Context phrases starting with the key, plus their first words; e.g. context phrase "good
        // morning" with key "go" yields "good" and "good morning".
        val protectedPhrases = contextAssociations.asSequence()
            .flatMap { phrase ->
                val normalized = englishLookupKey(phrase)
                val firstWord = normalized.substringBefore(' ')
                if (firstWord != normalized && firstWord.isNotBlank()) {
                    sequenceOf(firstWord, normalized)
                } else {
                    sequenceOf(normalized)
                }
            }
            .filter { it.isNotBlank() && it.startsWith(key) }
            .distinct()
            .toList()
        val choiceScopes = listOf("en:p:$key", "en:words")
        // Prefix-style candidates are ranked by choice memory, then stably re-sorted so protected
        // phrases lead, in their own order.
        val protectedPrefixMatches =
            (prefixMatches + protectedPhrases.asSequence() + contextualLearned.asSequence().filter { it.startsWith(key) })
                .filter { it.isNotBlank() }
                .distinct()
                .toList()
                .let { candidates ->
                    choiceMemory.rank(choiceScopes, candidates)
                        .sortedBy { protectedPhrases.indexOf(it).takeIf { index -> index >= 0 } ?: Int.MAX_VALUE }
                }
        val protectedPrefixSet = protectedPrefixMatches.toHashSet()
        val protectedPrefixHead = protectedPrefixMatches.take(4)
        val protectedPrefixTail = protectedPrefixMatches.drop(4)
        // Corrections already offered as prefix matches are removed; the rest are ranked, with
        // near associations first, and at most four are kept.
        val protectedCorrections = corrections.distinct()
            .filter { it !in protectedPrefixSet }
            .let { candidates -> choiceMemory.rank(choiceScopes, candidates) }
            .sortedBy { nearAssociations.indexOf(it).takeIf { index -> index >= 0 } ?: Int.MAX_VALUE }
            .take(4)
        // Four prefix matches come first, then corrections, then the other prefix matches. The cap
        // of 23 leaves room for the typed text in a list of 24.
        val ranked = (protectedPrefixHead + protectedCorrections + protectedPrefixTail).distinct().take(23)
            .map { preserveCase(typed, it) }
        // Up to three continuation phrases per candidate, including the typed text itself
        val continuations = (listOf(typed) + ranked).flatMap { candidate ->
            matchingContinuations("$context $candidate").take(3).map { preserveCase(typed, "$candidate $it") }
        }
        // Final order: typed text, eight candidates, eight continuation phrases, then the
        // remainder of each; duplicates are removed and the list is capped at 24.
        return (listOf(typed) + ranked.take(8) + continuations.take(8) + ranked.drop(8) + continuations.drop(8))
            .distinct()
            .take(24)
    }

    fun associations(committed: String): List<String> = scoredAssociations(committed).map { it.text }

    internal fun scoredAssociations(committed: String): List<ScoredText> =
        scoreEnglishAssociations(
            associationCandidates(committed, includeDefaults = true),
            personalAssociationKeys(committed),
        )

    /**
     * Reads en:c choices for the last three, two, then one context words, normalised and without
     * blanks.
     */
    private fun personalAssociationKeys(committed: String): Set<String> {
        val context = contextTokens(committed)
        if (context.isEmpty()) return emptySet()
        val keys = buildList {
            for (count in minOf(context.size, 3) downTo 1) {
                addAll(choiceMemory.choices("en:c:${context.takeLast(count).joinToString(" ")}"))
            }
        }
        return keys.map(::englishLookupKey).filter { it.isNotBlank() }.toSet()
    }

    /**
     * Works from the longest context down to one word, taking learned choices (contexts of up to
     * three words only) and index continuations. Lexicon defaults are used only when nothing
     * matched and includeDefaults is set; empty context with defaults therefore yields the
     * defaults.
     */
    private fun associationBase(committed: String, includeDefaults: Boolean): List<String> {
        val context = contextTokens(committed)
        if (context.isEmpty() && !includeDefaults) return emptyList()
        val index = continuationIndex()
        return buildList {
            for (count in minOf(context.size, maxOf(3, index.maximumTokens)) downTo 1) {
                val key = context.takeLast(count)
                if (count <= 3) addAll(choiceMemory.choices("en:c:${key.joinToString(" ")}"))
                addAll(index.entries[key].orEmpty())
            }
        }.distinct().ifEmpty { if (includeDefaults) lexicon.englishDefaults else emptyList() }
    }

    private fun associationCandidates(
        committed: String,
        includeDefaults: Boolean,
        prefix: String = "",
    ): List<String> {
        val evidence = associationBase(committed, includeDefaults)
        return associationSuggestions(committed, evidence, prefix)
    }

    private fun associationSuggestions(
        committed: String,
        evidence: List<String>,
        prefix: String,
    ): List<String> {
        // An empty prefix keeps all evidence; otherwise only entries whose lookup key starts with
        // it are kept.
        val filteredEvidence = evidence.filter { prefix.isEmpty() || englishLookupKey(it).startsWith(prefix) }
        return englishAssociationCandidates(filteredEvidence) { suffix ->
            matchingContinuations("$committed $suffix")
        }
    }

    /**
     * Collects continuations for every context suffix the index can match, longest first, without
     * duplicates.
     */
    private fun matchingContinuations(context: String): List<String> {
        val tokens = contextTokens(context)
        val index = continuationIndex()
        return (minOf(tokens.size, index.maximumTokens) downTo 1).flatMap { count ->
            index.entries[tokens.takeLast(count)].orEmpty()
        }.distinct()
    }

    /**
     * Keys are the lowercase word tokens of each next-table context. Contexts with no tokens are
     * skipped, and contexts that tokenise alike have their phrase lists merged. maximumTokens is
     * the longest key, or 0 for an empty table.
     */
    private fun continuationIndex(): ContinuationIndex {
        continuationIndex?.let { return it }
        val entries = next.entries
            .mapNotNull { (context, phrases) ->
                wordTokens(context).takeIf(List<String>::isNotEmpty)?.let { key ->
                    key to phrases.map(::englishLookupKey).filter { it.isNotBlank() }.distinct()
                }
            }
            .groupBy(
                keySelector = { it.first },
                valueTransform = { it.second },
            )
            .mapValues { (_, phraseLists) -> phraseLists.flatten().distinct() }
        return ContinuationIndex(entries = entries, maximumTokens = entries.keys.maxOfOrNull(List<String>::size) ?: 0)
            .also { continuationIndex = it }
    }

    /**
     * All-caps typing with at least one letter ("HEL") uppercases the candidate. A capital first
     * letter ("Hel") capitalises only its first character; otherwise canonical casing applies.
     */
    private fun preserveCase(typed: String, candidate: String): String = when {
        typed.any(Char::isLetter) && typed.none { it.isLetter() && !it.isUpperCase() } -> candidate.uppercase()
        typed.firstOrNull()?.isUpperCase() == true -> canonicalEnglishCase(candidate).replaceFirstChar { it.uppercase() }
        else -> canonicalEnglishCase(candidate)
    }

    private fun canonicalEnglishCase(value: String): String {
        val lowercase = value.lowercase()
        val pronounAdjusted = ENGLISH_PRONOUN_I.replace(lowercase) { match ->
            "I${match.groupValues[1]}"
        }
        return ENGLISH_CAPITALIZED_WORDS.replace(pronounAdjusted) { match ->
            match.value.replaceFirstChar { it.uppercase() }
        }
    }

    /**
     * Tier 0 covers text equal apart from apostrophes, one adjacent swap ("teh" and "the"), or one
     * substitution by a QWERTY neighbour ("cst" for "cat"). Tier 1 means the first letter matches,
     * and tier 2 covers everything else.
     */
    private fun englishCorrectionTier(typed: String, candidate: String): Int = when {
        typed.replace("'", "") == candidate.replace("'", "") -> 0
        typed.length == candidate.length -> {
            val differences = typed.indices.filter { typed[it] != candidate[it] }
            when {
                differences.size == 2 &&
                    differences[1] == differences[0] + 1 &&
                    typed[differences[0]] == candidate[differences[1]] &&
                    typed[differences[1]] == candidate[differences[0]] -> 0
                differences.size == 1 &&
                    QWERTY_NEIGHBORS[typed[differences[0]]]?.contains(candidate[differences[0]]) == true -> 0
                typed.firstOrNull() == candidate.firstOrNull() -> 1
                else -> 2
            }
        }
        typed.firstOrNull() == candidate.firstOrNull() -> 1
        else -> 2
    }

    /**
     * Equal lengths allow one substitution or one adjacent swap. Lengths differing by one allow
     * one skipped character in the longer string, e.g. "helo" and "hello". An extra final
     * character passes because the loop ends first.
     */
    private fun editDistanceAtMostOne(a: String, b: String): Boolean {
        if (abs(a.length - b.length) > 1) return false
        if (a.length == b.length) {
            val changed = a.indices.filter { a[it] != b[it] }
            return changed.size <= 1 || (
                changed.size == 2 &&
                    changed[1] == changed[0] + 1 &&
                    a[changed[0]] == b[changed[1]] &&
                    a[changed[1]] == b[changed[0]]
                )
        }
        val shorter = if (a.length <= b.length) a else b
        val longer = if (a.length <= b.length) b else a
        var i = 0
        var j = 0
        var skipped = false
        while (i < shorter.length && j < longer.length) {
            if (shorter[i] == longer[j]) {
                i++
                j++
            } else {
                if (skipped) return false
                skipped = true
                j++
            }
        }
        return true
    }

    /**
     * Lowercases the text and straightens curly apostrophes; tokens are runs of a–z with at most
     * one inner apostrophe, so "don't" stays whole and digits are dropped.
     */
    private fun wordTokens(value: String): List<String> = WORD_TOKEN.findAll(value.lowercase().replace('’', '\''))
        .map { it.value }
        .toList()

    /**
     * Context tokens come from the text after the last sentence boundary, trimmed to its
     * trailing run of letters, apostrophes, spaces and light punctuation.
     */
    private fun contextTokens(value: String): List<String> {
        // Example: "Hi. see you, at" yields see, you, at; "room 12 at" yields only at, because the
        // digit stops the run.
        val allowedSuffix = value.substringAfterLastSentenceBoundary().takeLastWhile {
            it in ENGLISH_CONTEXT_SUFFIX_CHARACTERS || it in 'a'..'z' || it in 'A'..'Z'
        }
        return wordTokens(allowedSuffix)
    }

    private fun String.substringAfterLastSentenceBoundary(): String {
        // With no boundary the index is -1, so the whole string is kept.
        val boundary = indexOfLast { it in "\n\r.!?。！？" }
        return substring(boundary + 1)
    }
    private data class ContinuationIndex(
        val entries: Map<List<String>, List<String>>,
        val maximumTokens: Int,
    )

    private companion object {
        /**
         * Besides ASCII letters, these characters may appear in the trailing run kept as context.
         */
        val ENGLISH_CONTEXT_SUFFIX_CHARACTERS: String = "'’ ,;:-\t"
        val WORD_TOKEN = Regex("[a-z]+(?:'[a-z]+)?")
        private val ENGLISH_PRONOUN_I = Regex("""(?<![a-z'])i('(?:m|ll|ve|d))?(?![a-z'])""")
        private val ENGLISH_CAPITALIZED_WORDS = Regex(
            """(?<![a-z'])(?:monday|tuesday|wednesday|thursday|friday|saturday|sunday|january|february|april|june|july|august|september|october|november|december|english|chinese)(?![a-z'])""",
        )
        /**
         * Lowercase neighbour keys used only for tier-0 single substitutions, looked up by the
         * typed character.
         */
        val QWERTY_NEIGHBORS: Map<Char, String> = mapOf('q' to "wa", 'w' to "qeasd", 'e' to "wsdrf", 'r' to "edftg", 't' to "rfgyh", 'y' to "tghuj", 'u' to "yhjik", 'i' to "ujkol", 'o' to "iklp", 'p' to "ol", 'a' to "qwsxz", 's' to "qweadzx", 'd' to "wersfxc", 'f' to "ertdgcv", 'g' to "rtyfhvb", 'h' to "tyugjbn", 'j' to "yuihknm", 'k' to "uiojlm", 'l' to "iopk", 'z' to "asx", 'x' to "zsdc", 'c' to "xdfv", 'v' to "cfgb", 'b' to "vghn", 'n' to "bhjm", 'm' to "njk")
    }
}
