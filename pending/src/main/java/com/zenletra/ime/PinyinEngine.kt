package com.zenletra.ime

import android.content.SharedPreferences
import java.lang.ref.WeakReference

class PinyinEngine(
    remotePhrases: Map<String, List<String>> = emptyMap(),
    private val preferences: SharedPreferences? = null,
    lexicon: PinyinLexicon = PinyinLexicon.fixture(),
    contextModel: LocalContextModel = LocalContextModel.empty,
    choiceStore: CandidateStatisticsStore? = null,
    personalStore: PersonalLexiconStore? = null
) {
    private var activeScoring: CompositionQuery? = null
    private var continuationCache: Map<String, List<String>>? = null
    private var overlayIndexCache: LookupIndex? = null
    private var staticDictionaryCache: StaticDictionary? = null
    private val bundledPhrases get() = lexicon.bundledPhrases
    private var lexicon = lexicon
    private var contextModel = contextModel
    private val choiceMemory = CandidatePreferenceMemory.load(preferences, "zh_choice_statistics", choiceStore)
    private val personalMemory = PersonalLexiconMemory(preferences, personalStore)
    /**
     * Rough UTF-16 byte size under a 2 MiB budget: chars count 2 bytes plus fixed overhead. For
     * key ("nihao", "x") and two 2-char results, that is 12+192 + 2*(4+80) = 372.
     */
    private val combinationCache = EstimatedByteLruCache<Pair<String, String>, List<ScoredText>>(2 * 1024 * 1024L) { key, values ->
        (key.first.length + key.second.length) * 2L + 192L +
            values.sumOf { it.text.length * 2L + 80L }
    }
    private val canonicalLabelCache = HashMap<String, String>()
    private val syllables get() = lexicon.syllables
    private val next get() = lexicon.next
    private var remotePhrases = remotePhrases
    private var learned = restoreLearned("learned_phrases", "zh:p:", MAX_LEARNED_KEYS, 8)
    private var onlineCache = personalMemory.restore("online_phrases", MAX_ONLINE_CACHE, 6)
    private var learnedAssociations = restoreLearned("learned_associations", "zh:c:", MAX_LEARNED_ASSOCIATIONS, 6)

    fun prepare() {
        staticDictionary().continuations()
    }

    fun releaseTransientCaches() {
        combinationCache.clear()
        canonicalLabelCache.clear()
        overlayIndexCache = null
        continuationCache = null
        staticDictionaryCache?.releaseContinuations()
        lexicon.cacheControl?.trimDecodedValues()
    }

    fun replaceContextModel(replacement: LocalContextModel) {
        contextModel = replacement
        // Only combination results depend on the context model, so only that cache is cleared.
        combinationCache.clear()
    }

    fun replaceLexicon(replacement: PinyinLexicon) {
        lexicon = replacement
        staticDictionaryCache = null
        // Every derived cache is built from the lexicon, so all are dropped together.
        overlayIndexCache = null
        canonicalLabelCache.clear()
        continuationCache = null
        combinationCache.clear()
    }

    fun candidates(raw: String, context: String = ""): List<String> {
        val scoringContext = compositionContext(context)
        val previousScoring = activeScoring
        // A scorer for the same history is reused; otherwise a fresh one is active only for this lookup.
        if (previousScoring?.history != scoringContext) {
            val scorer = newCompositionScorer(scoringContext)
            activeScoring = CompositionQuery(scoringContext, scorer)
        }
        return try {
            val normalizedInput = normalizedLookupInput(raw)
            if (normalizedInput.isEmpty()) return emptyList()
            val dictionary = candidatesInScope(raw, context)
            val groups = dictionaryReadingGroups(normalizedInput, context)
            val exact = groups.flatMap { it.candidates }
            val lexical = groups.flatMap { group ->
                val canonical = group.label
                // Learned words are looked up under the label both with and without apostrophes;
                // only group candidates the user has learned are kept.
                val learnedWords = (learned[canonical] ?: emptyList()) +
                    (learned[canonical.replace("'", "")] ?: emptyList())
                group.candidates.filter { it in learnedWords }
            }
            val enumerated = (
                inputCandidates(normalizedInput) +
                prefixPhraseKeys(normalizedInput.replace("'", "")).flatMap { directCandidates(it).asSequence() }.toList() +
                    initialsKeys(normalizedInput.replace("'", "")).flatMap { directCandidates(it) }
                ).toHashSet()
            val syntax = normalizedInput.split("'")
            val spelledPhrase = syntax.all { it.isNotEmpty() && segmentKnownSyllables(it) != null }
            // If every apostrophe-separated part splits into known syllables, dictionary results
            // rank ahead of the reading groups; otherwise the reading groups lead.
            val synthetic = if (spelledPhrase) dictionary + exact else exact + dictionary
            // Keeps only dictionary hits that can also be reached from the direct, prefix or
            // initials keys of this input.
            val dictionaryExact = dictionary.filter { it in enumerated }
            mergeReadingCandidates(dictionaryExact, lexical, synthetic)
                .take(6)
        } finally {
            // Restores the scorer that was active before the call, so a nested lookup with another
            // history does not replace the outer one.
            activeScoring = previousScoring
        }
    }

    /**
     * distinct keeps the first occurrence, so the order is exact, then learned, then synthetic.
     */
    private fun mergeReadingCandidates(
        exact: List<String>,
        lexical: List<String>,
        synthetic: List<String>
    ): List<String> = (exact + lexical + synthetic)
        .filter(::isChineseCompositionCandidate)
        .distinct()

    private fun candidatesInScope(raw: String, context: String): List<String> {
        val input = normalizedLookupInput(raw)
        if (input.isBlank()) return emptyList()

        val direct = inputCandidates(input)
        // A one-letter input without a vowel skips the direct syllable lookup.
        if ((direct.isNotEmpty() || input in syllables) && (input.length >= 2 || input.any { it in "aeiouv" })) {
            val local = prefixPhraseKeys(input.replace("'", ""))
                .filter { it.replace("'", "") != input.replace("'", "") }
                .filter { !input.contains('\'') || canonicalPinyinLabel(it).startsWith(input) }
                .flatMap { directCandidates(it).asSequence() }
            return withLocalSyllable(direct, syllables[input]).asSequence()
                .plus(local)
                .filter(::isChineseCompositionCandidate)
                .distinct()
                .take(6)
                .toList()
        }

        val collapsed = input.replace("'", "")
        if (input.contains('\'')) {
            val segments = input.split("'")
            // A leading, trailing or doubled apostrophe leaves an empty part, which gives no
            // candidates.
            if (segments.any { it.isBlank() }) return emptyList()
            val candidates = ArrayList<String>()
            for (segment in segments) {
                // If any part cannot be split into syllables, the whole input is handled by the
                // mixed-group lookup instead.
                val fullSegment = segmentKnownSyllables(segment) ?: run {
                    val candidates = mixedPinyinGroups(input, context).flatMap { it.candidates }
                    return candidates.distinct().take(6)
                }
                candidates.addAll(fullSegment)
            }
            return combineSyllables(candidates, context).distinct().take(6)
        }
        // The fallbacks run in order and the first non-empty one wins: decode, erhua, initials,
        // prefixes, mixed, typo, fuzzy.
        val decoded = decodeCandidates(collapsed, context)
        if (decoded.isNotEmpty()) return decoded
        erhuaCandidateGroup(input, context)?.candidates?.take(6)?.takeIf { it.isNotEmpty() }?.let { return it }
        // Initials matching needs at least two letters.
        val initials = if (collapsed.length < 2) emptyList() else initialsKeys(collapsed).asSequence()
            .flatMap { directCandidates(it).asSequence() }
            .filter(::isChineseCompositionCandidate)
            .distinct()
            .take(6)
            .toList()
        if (initials.isNotEmpty()) return initials
        val prefixes = prefixPhraseKeys(collapsed)
            .filter { it.replace("'", "") != collapsed }
            .flatMap { directCandidates(it).asSequence() }
            .filter(::isChineseCompositionCandidate)
            .distinct()
            .take(6)
            .toList()
        if (prefixes.isNotEmpty()) return prefixes
        val mixed = mixedPinyinGroups(input, context).flatMap { it.candidates }.distinct().take(6)
        if (mixed.isNotEmpty()) return mixed
        val reading = collapsed
        val typo = nearbyPhraseKeys(reading).asSequence()
            .filter { reading.length >= 3 && editDistanceAtMostOne(reading, it.replace("'", "")) }
            .flatMap { directCandidates(it).asSequence() }
            .filter(::isChineseCompositionCandidate)
            .distinct()
            .take(6)
            .toList()
        if (typo.isNotEmpty()) return typo
        return decodeFuzzy(reading)?.let { listOf(it) } ?: emptyList()
    }

    private companion object {
        const val MAX_ON_DEVICE_PINYIN_CHARS = 96
        const val MAX_ONLINE_CACHE = 64
        const val MAX_EXPANSION_KEYS = 32
        const val MAX_LEARNED_KEYS = 512
        const val MAX_LEARNED_ASSOCIATIONS = 256
        private val sharedDictionaries = mutableListOf<WeakReference<StaticDictionary>>()
    }
}
