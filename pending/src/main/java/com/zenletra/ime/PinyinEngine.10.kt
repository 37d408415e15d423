package com.zenletra.ime

import android.content.Context
import java.util.Locale

// Records user choices, phrase associations and online suggestions and saves them, restores
// learned data, and gathers and scores association candidates.
//
// Members used here but declared elsewhere in the class:
//   fun canonicalPinyinLabel(raw: String): String
//   fun t9Signature(pinyin: String): String
//   private fun contextualEvidence(tail: String, originalContext: String, includeOnline: Boolean, eligible: Set<String>?, recordHits: Boolean): ContextEvidence
//   private fun associationKey(value: String): String
//   private class ContextEvidence
//   class LookupIndex
class PinyinEngine(context: Context) {
    internal val lexicon = PinyinLexicon(context)

    private val choiceMemory = CandidatePreferenceMemory(context, "choice_memory.tmp", 384)
    private val personalMemory = PersonalLexiconMemory(context, "personal_lexicon.tmp")
    private var overlayIndexCache: LookupIndex? = null
    private var continuationCache: Map<String, List<String>>? = null
    /**
     * Size is estimated as UTF-16 chars plus 24 chars of overhead per list item, then doubled for
     * bytes. For a key of 5 chars and two 2-char values, (5 + 4 + 48) * 2 = 114 bytes.
     */
    private val combinationCache = EstimatedByteLruCache<Pair<String, String>, List<ScoredText>>(
        maxBytes = 128 * 1024,
        maxEntries = 384,
        bytesOf = { key, value -> (key.first.length + key.second.length + value.sumOf { it.text.length } + value.size * 24) * Char.SIZE_BYTES }
    )

    private var learned = restoreLearned("learned_phrases", "zh:p:", 512, 8)
    private var onlineCache = restoreLearned("online_phrases", "net:p:", 64, 6)
    private var learnedAssociations = restoreLearned("learned_associations", "zh:c:", 256, 6)

    fun recordChoice(pinyin: String, choice: String) {
        if (!PersonalLexiconMemory.validText(pinyin) || !PersonalLexiconMemory.validText(choice)) return
        val normalizedPinyin = normalizePinyin(pinyin)
        // Letter input keeps letters and apostrophes; otherwise the digits are stored as a T9 key.
        val q = if (normalizedPinyin.any { it in 'a'..'z' }) {
            normalizedPinyin.filter { it in 'a'..'z' || it == '\'' }
        } else {
            // Input with no letters and no digits 2..9 records nothing.
            normalizedPinyin.filter { it in '2'..'9' }.ifBlank { return }.let { "@t9:$it" }
        }
        if (!PersonalLexiconMemory.validText(q) || !containsHan(choice)) return
        choiceMemory.recordAll(buildList {
            add("zh:p:$q" to choice)
            // Only letter input gets a T9 signature mapping back to its pinyin label. Digit input
            // is already stored under its T9 key.
            val signature = if (normalizedPinyin.any { it in 'a'..'z' }) t9Signature(q) else null
            if (signature != null) add("zh:g:$signature" to canonicalPinyinLabel(q))
        })
        val ranked = choiceMemory.rank("zh:p:$q", listOf(choice) + learned[q].orEmpty()).take(8)
        // Removing q before re-adding it puts q last, so takeLast(512) keeps the 512 most recently
        // chosen keys and drops the oldest.
        learned = (learned - q + (q to ranked)).entries.toList().takeLast(512).associate { it.key to it.value }
        // Cached lookups come from the learned phrases, so they are reset after every change.
        overlayIndexCache = null
        continuationCache = null
        saveLearned()
        combinationCache.clear()
    }

    fun recordAssociation(context: String, choice: String) {
        val key = associationKey(context)
        val text = choice.trim()
        if (!PersonalLexiconMemory.validText(key) || !PersonalLexiconMemory.validText(text) || text.length > 18) return
        if (!containsHan(text) && !text.isEmojiOrSymbol()) return
        // Suffix keys shorter than two code points are dropped, and distinct stops one choice from
        // being counted twice when a suffix equals the main key.
        val keys = (listOf(key) + listOf(8, 4, 2).map(context::contiguousHanSuffix).filter { it.codePointCount(0, it.length) >= 2 }).distinct()
        choiceMemory.recordAll(keys.map { "zh:c:$it" to text })
        learnedAssociations = learnedAssociations.toMutableMap().also { map ->
            keys.forEach { scopedKey ->
                val ranked = choiceMemory.rank("zh:c:$scopedKey", listOf(text) + map[scopedKey].orEmpty()).take(6)
                // Re-inserting moves the key to the newest position before trimming.
                map.remove(scopedKey)
                map[scopedKey] = ranked
            }
        }.entries.toList().takeLast(256).associate { it.key to it.value }
        saveLearnedAssociations()
        combinationCache.clear()
    }

    fun recordSentSentence(text: String) {
        val associations = sentSentenceContinuations(text)
        if (associations.isEmpty()) return
        choiceMemory.recordAll(associations.map { (context, value) -> "zh:c:$context" to value })
        learnedAssociations = learnedAssociations.toMutableMap().also { map ->
            associations.forEach { (context, value) ->
                if (PersonalLexiconMemory.validText(context) && PersonalLexiconMemory.validText(value)) {
                    val ranked = choiceMemory.rank("zh:c:$context", listOf(value) + map[context].orEmpty()).take(6)
                    map.remove(context)
                    map[context] = ranked
                }
            }
        }.entries.toList().takeLast(256).associate { it.key to it.value }
        saveLearnedAssociations()
        combinationCache.clear()
    }

    fun cacheOnline(prefix: String, values: List<String>) {
        val key = associationKey(prefix)
        val texts = values.filter { PersonalLexiconMemory.validText(it) }.distinct().take(6)
        if (!PersonalLexiconMemory.validText(key) || texts.isEmpty()) return
        // Same move-to-end pattern as learned, so only the 64 most recently cached prefixes
        // survive.
        onlineCache = (onlineCache - key + (key to texts)).entries.toList().takeLast(64).associate { it.key to it.value }
        saveOnlineCache()
    }

    fun clearOnlineCache() {
        onlineCache = emptyMap()
        saveOnlineCache()
    }

    private fun restoreLearned(
        name: String,
        scopePrefix: String,
        keyLimit: Int,
        valueLimit: Int
    ): Map<String, List<String>> = personalMemory.restore(name, keyLimit, valueLimit) { legacy ->
        val stored = choiceMemory.choicesWithPrefix(scopePrefix)
        (legacy.keys - stored.keys + stored.keys).associateWith { key ->
            choiceMemory.rank(scopePrefix + key, stored[key].orEmpty() + legacy[key].orEmpty())
        }.filterValues(List<String>::isNotEmpty)
    }

    private fun saveLearned() = personalMemory.save("learned_phrases", learned)

    private fun saveOnlineCache() = personalMemory.save("online_phrases", onlineCache)

    private fun saveLearnedAssociations() = personalMemory.save("learned_associations", learnedAssociations)

    private fun normalizePinyin(raw: String): String = raw.lowercase(Locale.ROOT)
        .replace("u:", "v")
        .replace('ü', 'v')

    private fun normalizedLookupInput(raw: String): String =
        normalizePinyin(raw).filterTo(StringBuilder()) { it in 'a'..'z' || it == '\'' }.toString()

    fun associations(committed: String): List<String> = scoredAssociations(committed).map { it.text }

    internal fun scoredAssociations(committed: String): List<ScoredText> {
        val key = associationKey(committed)
        if (key.isBlank()) return scoreAssociationTexts(
            lexicon.defaults,
            emptyMap(),
            lexicon.defaults
        )
        val shortContext = committed.associationHanTail()
        val evidence = contextualEvidence(key, shortContext.ifEmpty { committed }, true, null, true)
        // The second pass runs only when the Han tail differs from the key, so the same hits are
        // not added twice.
        val longEvidence = if (shortContext.length > 0 && shortContext != key) {
            contextualEvidence(shortContext, shortContext, true, null, true)
        } else null
        val combinedEvidence = evidence.hits + longEvidence?.hits.orEmpty()
        // Punctuation is offered only after a Han character. The key is not blank here, so
        // codePointBefore has a character to read.
        val punctuation = if (key.codePointBefore(key.length).isHanCharacter()) {
            lexicon.punctuationDefaults.filter(::isPunctuationSuggestion)
        } else {
            emptyList()
        }
        val primary = rankMixedSuggestions(
            (if (combinedEvidence.isEmpty()) lexicon.defaults else combinedEvidence.blendAssociationHits()) + punctuation
        )
        return scoreAssociationTexts(
            primary,
            combinedEvidence.associationScoreByText(),
            lexicon.defaults
        )
    }

    private fun scoreAssociationTexts(
        texts: List<String>,
        scores: Map<String, Int>,
        defaults: List<String>
    ): List<ScoredText> {
        // A default keeps the score of its place in defaults. Other texts are scored by their
        // place in texts, and evidence scores override both.
        val defaultScores = defaults.withIndex().associate { it.value to recommendationScoreForRank(it.index) }
        return texts.mapIndexed { index, text ->
            val score = scores[text] ?: when {
                // Emoji and symbols without evidence get a fixed score of 40 instead of a
                // rank-based score.
                text.isEmojiOrSymbol() -> 40
                else -> defaultScores[text] ?: recommendationScoreForRank(index)
            }
            ScoredText(text, score)
        }
    }
}
