/*
 * Converts typed pinyin letters or phone-keypad digits into ranked Chinese candidate lists and
 * candidate groups, learns from the user's picks, and suggests follow-up text after committed
 * words. Lookups consult two LookupIndex instances. One is an overlay built from learned and
 * remote phrase keys; the other is a static dictionary built from the lexicon and shared between
 * engines. Lookups then fall back through syllable segmentation, lattice decoding, erhua, typo and
 * fuzzy spellings before rankGroups orders the groups. The lookup entry points install a
 * CompositionQuery in activeScoring for one call, so nested helpers share one transition scorer
 * and memoised reading matches, and a finally block restores the previous query. Derived caches
 * are dropped whenever learned data, remote phrases, the lexicon or the context model change, and
 * record calls that pass their checks write the updated maps back through PersonalLexiconMemory.
 */
package com.zenletra.ime

import android.content.SharedPreferences
import java.io.IOException
import java.lang.ref.WeakReference
import java.util.Locale
import java.util.TreeSet
import kotlin.math.abs

/**
 * When contextualEvidence collects hits and the first strongly matched context length has gathered
 * this many distinct non-personal words, every other context length skips the online, dictionary,
 * model and phrase sources and contributes only personal associations.
 */
private const val CONTEXTUAL_MATCH_TARGET = 24

/**
 * The lexicon, contextModel and remotePhrases arguments seed mutable properties that the replace
 * methods swap later. The possibly null preferences is handed to both memories, choiceStore to
 * CandidatePreferenceMemory.load and personalStore to PersonalLexiconMemory.
 */
class PinyinEngine(
    remotePhrases: Map<String, List<String>> = emptyMap(),
    private val preferences: SharedPreferences? = null,
    lexicon: PinyinLexicon = PinyinLexicon.fixture(),
    contextModel: LocalContextModel = LocalContextModel.empty,
    choiceStore: CandidateStatisticsStore? = null,
    personalStore: PersonalLexiconStore? = null
) {
    /**
     * Prefix-to-continuation index over the values of learned and remote phrases, built lazily by
     * exactPhraseContinuations. Null means it must be rebuilt; recordChoice, replaceRemotePhrases,
     * replaceLexicon and releaseTransientCaches reset it so it does not serve tails from replaced
     * data.
     */
    private var continuationCache: Map<String, List<String>>? = null
    /**
     * LookupIndex over learned and remote phrase keys, built by overlayIndex() on first use and
     * reset to null by the same four methods.
     */
    private var overlayIndexCache: LookupIndex? = null
    /**
     * Read through the current lexicon on each access, so it follows replaceLexicon without
     * separate invalidation.
     */
    private val bundledPhrases get() = lexicon.bundledPhrases
    /**
     * Only replaceLexicon writes this. staticDictionary() compares shared dictionaries' snapshot
     * to it by identity, so only a dictionary built from this very object is reused.
     */
    internal var lexicon: PinyinLexicon = lexicon
        private set
    /**
     * Supplies exactSuggestions to contextualEvidence for suffixes of the Han tail. Those
     * suggestions reach the composition scorer, which is why replacing the model clears
     * combinationCache.
     */
    private var contextModel = contextModel
    private val choiceMemory = CandidatePreferenceMemory.load(preferences, "zh_choice_statistics", choiceStore)
    private val personalMemory = PersonalLexiconMemory(preferences, personalStore)
    /**
     * Memoises combineSyllables per (apostrophe-joined syllables, composition context), including
     * every prefix of a syllable list. The lambda charges two per key character plus 192, and for
     * each scored text 80 plus two per character. Key ("ni'hao", "ab") with two two-character
     * results costs 8*2+192 + 2*(2*2+80) = 376 against the 2 * 1024 * 1024 given to the cache.
     */
    private val combinationCache = EstimatedByteLruCache<Pair<String, String>, List<ScoredText>>(2 * 1024 * 1024L) { key, values ->
        (key.first.length + key.second.length) * 2L + 192L +
            values.sumOf { it.text.length * 2L + 80L }
    }
    /**
     * Syllable spelling mapped to one representative text; directCandidatesForKeys appends it
     * after the phrase sources, and decode concatenates these texts.
     */
    internal val syllables get() = lexicon.syllables
    /**
     * Word-to-followers table of the lexicon. contextualEvidence uses it as dictionary evidence
     * for each context suffix, and rankGroups draws emoji and symbol follow-ups from it.
     */
    private val next get() = lexicon.next
    private var remotePhrases = remotePhrases
    private var learned = restoreLearned("learned_phrases", "zh:p:", MAX_LEARNED_KEYS, 8)
    /**
     * Association key mapped to up to 6 server suggestions, at most 64 keys; contextualEvidence
     * reads it only when online fallback is allowed.
     */
    private var onlineCache = personalMemory.restore("online_phrases", MAX_ONLINE_CACHE, 6)
    /**
     * Context text mapped to up to 6 follow-ups the user chose, at most 256 keys, merged on
     * restore with the "zh:c:" statistics.
     */
    private var learnedAssociations = restoreLearned("learned_associations", "zh:c:", MAX_LEARNED_ASSOCIATIONS, 6)

    /**
     * Builds or fetches the shared static dictionary and its continuation index up front, so the
     * first lookup does not pay for them.
     */
    fun prepare() {
        staticDictionary().continuations()
    }

    /**
     * Drops only rebuildable data: the combination memo, canonical labels, the overlay index and
     * both continuation indexes. It also asks the lexicon's cacheControl, when present, to trim.
     * The static dictionary reference and all learned and remote maps stay, and the next lookup
     * rebuilds lazily.
     */
    fun releaseTransientCaches() {
        combinationCache.clear()
        canonicalLabelCache.clear()
        overlayIndexCache = null
        continuationCache = null
        staticDictionaryCache?.releaseContinuations()
        lexicon.cacheControl?.trimDecodedValues()
    }

    /**
     * Only combined texts depend on the model, through the scorer's continuations, so indexes and
     * labels stay valid.
     */
    fun replaceContextModel(replacement: LocalContextModel) {
        contextModel = replacement
        combinationCache.clear()
    }

    /**
     * Drops every structure derived from the old lexicon. staticDictionary() then reuses a shared
     * dictionary whose snapshot is this exact object or builds a new one. Learned and remote maps
     * are kept, and the overlay is rebuilt against the new syllable table.
     */
    fun replaceLexicon(replacement: PinyinLexicon) {
        lexicon = replacement
        staticDictionaryCache = null
        overlayIndexCache = null
        canonicalLabelCache.clear()
        continuationCache = null
        combinationCache.clear()
    }

    /**
     * Returns at most six strings for letter input by merging three lists in priority order. First
     * come fallback-chain words that are also directly reachable from the input's keys, then
     * learned words found in the dictionary reading groups, then the remaining group and fallback
     * candidates. Input is normalized first, so "ni hao" and "nihao" give the same result.
     */
    fun candidates(raw: String, context: String = ""): List<String> {
        val scoringContext = compositionContext(context)
        val previousScoring = activeScoring
        // A scorer for the same history is reused; otherwise a fresh one is active only for this lookup.
        if (previousScoring?.history != scoringContext) {
            val scorer = newCompositionScorer(scoringContext)
            activeScoring = CompositionQuery(scoringContext, scorer)
        }
        // The finally block restores the caller's query, also after the early empty return or an
        // exception, so this call never leaves its own query active.
        return try {
            val normalizedInput = normalizedLookupInput(raw)
            if (normalizedInput.isEmpty()) return emptyList()
            // Up to six words from the tiered fallback chain in candidatesInScope.
            val dictionary = candidatesInScope(raw, context)
            // Dictionary keys whose reading matches the whole input, grouped by canonical label.
            val groups = dictionaryReadingGroups(normalizedInput, context)
            val exact = groups.flatMap { it.candidates }
            val lexical = groups.flatMap { group ->
                val canonical = group.label
                // Learned keys keep the apostrophes the user typed, so both spellings are looked
                // up: for label "xi'an" both learned["xi'an"] and learned["xian"] count.
                val learnedWords = (learned[canonical] ?: emptyList()) +
                    (learned[canonical.replace("'", "")] ?: emptyList())
                group.candidates.filter { it in learnedWords }
            }
            // Every word reachable straight from the input: exact and compact keys, phrase keys
            // that start with it, and keys whose syllable initials spell it. It only serves the
            // membership test that selects dictionaryExact, hence the hash set.
            val enumerated = (
                inputCandidates(normalizedInput) +
                prefixPhraseKeys(normalizedInput.replace("'", "")).flatMap { directCandidates(it).asSequence() }.toList() +
                    initialsKeys(normalizedInput.replace("'", "")).flatMap { directCandidates(it) }
                ).toHashSet()
            val syntax = normalizedInput.split("'")
            // True when every apostrophe-separated part splits into vowel-bearing known syllables.
            // For "ni'hao" the fallback-chain words lead the synthetic list; for "nh", which has
            // no such split, the group candidates lead.
            val spelledPhrase = syntax.all { it.isNotEmpty() && segmentKnownSyllables(it) != null }
            val synthetic = if (spelledPhrase) dictionary + exact else exact + dictionary
            val dictionaryExact = dictionary.filter { it in enumerated }
            // Concatenation order sets priority and distinct keeps each word's first place, so a
            // word in dictionaryExact outranks its copy in lexical or synthetic.
            mergeReadingCandidates(dictionaryExact, lexical, synthetic)
                .take(6)
        } finally {
            activeScoring = previousScoring
        }
    }

    /**
     * Non-composition texts are dropped before distinct, and distinct keeps the first occurrence,
     * so the earlier list wins when a word appears twice.
     */
    private fun mergeReadingCandidates(
        exact: List<String>,
        lexical: List<String>,
        synthetic: List<String>
    ): List<String> = (exact + lexical + synthetic)
        .filter(::isChineseCompositionCandidate)
        .distinct()

    /**
     * Tiers in order: direct keys plus the syllable itself, apostrophe segments composed, lattice
     * decoding, erhua, initials, longer phrase prefixes, mixed reading groups, one-edit typos, and
     * one fuzzy decode. The first two tiers return whenever their entry condition holds, even with
     * nothing found; the later ones return only when they produced something. Every tier stops at
     * six words.
     */
    private fun candidatesInScope(raw: String, context: String): List<String> {
        val input = normalizedLookupInput(raw)
        if (input.isBlank()) return emptyList()

        val direct = inputCandidates(input)
        // A one-letter input without a vowel skips the direct syllable lookup.
        if ((direct.isNotEmpty() || input in syllables) && (input.length >= 2 || input.any { it in "aeiouv" })) {
            // Phrase keys that extend the input, not the input's own spelling. With an apostrophe
            // a key's label must start with the typed label, so for "xi'a" a key labelled "xian"
            // is skipped while one labelled "xi'an" stays.
            val local = prefixPhraseKeys(input.replace("'", ""))
                .filter { it.replace("'", "") != input.replace("'", "") }
                .filter { !input.contains('\'') || canonicalPinyinLabel(it).startsWith(input) }
                .flatMap { directCandidates(it).asSequence() }
            // The syllable's own text is forced into the first six before the prefix-phrase words
            // are appended, then everything is filtered and cut to six.
            return withLocalSyllable(direct, syllables[input]).asSequence()
                .plus(local)
                .filter(::isChineseCompositionCandidate)
                .distinct()
                .take(6)
                .toList()
        }

        val collapsed = input.replace("'", "")
        // With apostrophes each segment must split into known syllables, and all segments'
        // syllables are then composed as one sequence. One unsplittable segment hands the whole
        // input to mixedPinyinGroups instead.
        if (input.contains('\'')) {
            val segments = input.split("'")
            // A doubled, leading or trailing apostrophe yields a blank segment, so "xi''an" has no
            // candidates.
            if (segments.any { it.isBlank() }) return emptyList()
            val candidates = ArrayList<String>()
            for (segment in segments) {
                val fullSegment = segmentKnownSyllables(segment) ?: run {
                    val candidates = mixedPinyinGroups(input, context).flatMap { it.candidates }
                    // This return leaves candidatesInScope itself, not only run, so later segments
                    // are not examined.
                    return candidates.distinct().take(6)
                }
                candidates.addAll(fullSegment)
            }
            // For "xian'gu" split as ["xian", "gu"], combineSyllables builds whole-span texts from
            // per-span dictionary words.
            return combineSyllables(candidates, context).distinct().take(6)
        }
        // Runs on the apostrophe-free input and returns as soon as the lattice covers it.
        val decoded = decodeCandidates(collapsed, context)
        if (decoded.isNotEmpty()) return decoded
        // Only inputs ending in an unsplittable "r" yield an erhua group; it is cut to six.
        erhuaCandidateGroup(input, context)?.candidates?.take(6)?.takeIf { it.isNotEmpty() }?.let { return it }
        // Single letters skip this tier; "zg" looks up keys whose syllable initials are z and g.
        val initials = if (collapsed.length < 2) emptyList() else initialsKeys(collapsed).asSequence()
            .flatMap { directCandidates(it).asSequence() }
            .filter(::isChineseCompositionCandidate)
            .distinct()
            .take(6)
            .toList()
        if (initials.isNotEmpty()) return initials
        // Phrase keys that start with the letters but are longer than them.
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
        // Keys one edit from the reading. Readings under three letters let no key through the
        // filter, so this tier is empty for them.
        val typo = nearbyPhraseKeys(reading).asSequence()
            .filter { reading.length >= 3 && editDistanceAtMostOne(reading, it.replace("'", "")) }
            .flatMap { directCandidates(it).asSequence() }
            .filter(::isChineseCompositionCandidate)
            .distinct()
            .take(6)
            .toList()
        if (typo.isNotEmpty()) return typo
        // Last resort: the text of the first decodeFuzzy variant that decodes fully, as a
        // one-element list.
        return decodeFuzzy(reading)?.let { listOf(it) } ?: emptyList()
    }

    private companion object {
        /**
         * Upper bound on the normalized input, and on the segmented output, for
         * segmentForOnDeviceModel; anything longer comes back unsegmented.
         */
        const val MAX_ON_DEVICE_PINYIN_CHARS = 96
        const val MAX_ONLINE_CACHE = 64
        /**
         * Caps expansion keys in candidateGroupsInScope: at most 32 initials keys are taken, and
         * at most 32 keys remain after merging them with phrase prefixes.
         */
        const val MAX_EXPANSION_KEYS = 32
        /**
         * Learned reading keys retained after each recordChoice; the keys written longest ago are
         * dropped first.
         */
        const val MAX_LEARNED_KEYS = 512
        /**
         * Same cap for association keys, applied after recordAssociation and recordSentSentence.
         */
        const val MAX_LEARNED_ASSOCIATIONS = 256
        // Static dictionaries shared between engines built on the same lexicon; only the two newest are kept.
        private val sharedDictionaries =
            mutableListOf<WeakReference<StaticDictionary>>()

        /**
         * Caps the tier-1 and tier-2 results of t9Matches; all tier-0 matches are kept.
         */
        private const val T9_PARTIAL_LIMIT = 32

        /**
         * Maps every proper prefix of each distinct multi-character phrase to the rest of that
         * phrase. At most 12 tails are kept per prefix in first-seen order, so callers feed
         * phrases best first. "abc" adds "a" → "bc" and "ab" → "c".
         */
        private fun buildContinuationIndex(phrases: Sequence<String>): Map<String, List<String>> {
            val result = HashMap<String, MutableList<String>>()
            phrases
                .filter { it.length > 1 }
                .distinct()
                .forEach { phrase ->
                    val longestPrefix = minOf(phrase.length, 49)
                    for (prefixLength in 1 until longestPrefix) {
                        // A cut inside a surrogate pair would leave a lone high surrogate as the
                        // prefix. Such cuts are skipped, so an emoji is never split across prefix
                        // and tail.
                        if (phrase[prefixLength - 1].isHighSurrogate() &&
                            phrase[prefixLength].isLowSurrogate()
                        ) continue
                        val continuation = phrase.drop(prefixLength)
                        val bucket = result.getOrPut(phrase.take(prefixLength)) { ArrayList() }
                        // Tails already present are not added twice, and once a prefix holds 12
                        // tails later phrases cannot add to it.
                        if (bucket.size < 12 && continuation !in bucket) bucket.add(continuation)
                    }
                }
            return result
        }
    }

    /**
     * Same scoping as candidates: a nested call with the same composition context runs inside the
     * caller's query and shares its memos; otherwise a fresh query lives only for this call.
     */
    @Throws(IOException::class)
    internal fun candidateGroups(raw: String, context: String): List<PinyinCandidateGroup> {
        val scope = compositionContext(context)
        val previous = activeScoring
        if (previous?.history == scope) return candidateGroupsInScope(raw, context)
        activeScoring = CompositionQuery(scope, newCompositionScorer(scope))
        return try {
            candidateGroupsInScope(raw, context)
        } finally {
            activeScoring = previous
        }
    }

    // Builds the ranked candidate groups for the input; consumed lengths are mapped
    // back onto the raw input when normalization changed it.
    @Throws(IOException::class)
    private fun candidateGroupsInScope(raw: String, context: String): List<PinyinCandidateGroup> {
        // Lowercased, with ü and "u:" turned into v; then only a–z and apostrophes are kept.
        val input = normalizedLookupInput(raw)
        if (input.isBlank()) return emptyList()
        val compactInput = input.replace("'", "")
        val explicitApostrophe = input.contains('\'')
        // Canonical reading of the whole input; it names the group that receives the whole-input
        // suggestions below.
        val originalLabel = canonicalPinyinLabel(input)

        // Groups in display order before ranking. Later steps insert at the front, move groups to
        // second place, or append.
        val seen = ArrayList<PinyinCandidateGroup>()
        // Every dictionary key whose letters equal the input, canonicalised and deduplicated. With
        // an explicit apostrophe only keys reading with the typed boundaries survive, so "xi'an"
        // keeps keys labelled "xi'an" and drops one labelled "xian".
        for (label in (compactKeys(compactInput)
            .filter { !explicitApostrophe || canonicalPinyinLabel(it) == originalLabel }
            .map(::canonicalPinyinLabel)
            .distinct())
        ) {
            seen.add(PinyinCandidateGroup(label, candidatesForPinyinGroup(label, label, context), input.length))
        }
        // A typed syllable without apostrophes goes first, ahead of readings that split it; for
        // "xian" the "xian" group precedes any "xi'an" group.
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
        // Dictionary readings for the whole input. Whether any exist also decides later whether
        // syllable-prefix groups go first or last.
        val snappedChoices = dictionaryReadingGroups(input, context)
        val erhuaGroup = erhuaCandidateGroup(input, context)
        // An erhua reading takes the front, ahead of the standalone syllable.
        if (erhuaGroup != null) {
            seen.removeAll { it.label == erhuaGroup.label }
            seen.add(0, erhuaGroup)
        }
        // Dictionary readings if there are any. Otherwise, without erhua, synthetic readings are
        // used only when some typed part fails to split into known syllables; in every other case
        // there are none.
        val readingGroups = if (snappedChoices.isNotEmpty()) snappedChoices
        else if (erhuaGroup == null && input.split("'").any { it.isEmpty() || segmentKnownSyllables(it) == null }) {
            syntheticPrefixGroups(input, context)
        } else {
            emptyList()
        }

        // Whole-input suggestions are added only when nothing else reads the input.
        val rawCandidates = candidatesForPinyinGroup(originalLabel, input, context) +
            if (readingGroups.isEmpty() && erhuaGroup == null && !explicitApostrophe && segmentKnownSyllables(compactInput) == null) {
                // Runs the six-word fallback chain for input that nothing else reads. The
                // composition context matches, so candidates keeps this call's query active
                // instead of replacing it.
                candidates(raw, context)
            } else {
                emptyList()
            }
        // Whole-input suggestions merge into the group already carrying the input's label, or else
        // form a new group with that label. Such a group may be empty; empty groups are dropped
        // before ranking.
        val rawGroupIndex = seen.indexOfFirst { it.label == originalLabel }
        if (rawGroupIndex >= 0) {
            val group = seen[rawGroupIndex]
            seen[rawGroupIndex] = group.copy(candidates = (group.candidates + rawCandidates).distinct())
        } else {
            seen.add(PinyinCandidateGroup(originalLabel, rawCandidates, input.length))
        }
        if (!explicitApostrophe) {
            // Alternative splits of an apostrophe-free input, such as "xian" as "xi'an"; splits
            // whose label is already present are skipped.
            val readings = knownSyllableSegmentations(compactInput)
            for (reading in readings) {
                val joined = reading.joinToString("'")
                if (seen.any { it.label == joined }) continue
                seen.add(PinyinCandidateGroup(joined, candidatesForPinyinGroup(joined, joined, context), input.length))
            }
        }

        // Dictionary or synthetic readings come after everything above unless their label is
        // taken.
        seen.addAll(readingGroups.filter { group -> seen.none { it.label == group.label } })

        // Confusable readings and near-miss phrase keys are placed right after the first group.
        if (!explicitApostrophe && compactInput.length in 1..16) {
            // Collects confusable and near-miss groups so they can be inserted together in second
            // place; this only runs for apostrophe-free input of 1 to 16 letters.
            val confusionGroups = ArrayList<PinyinCandidateGroup>()
            // Canonical split handed to pinyinConfusionKeys; empty when the input reads as one
            // syllable.
            val explicitReading = if (originalLabel.contains('\'')) originalLabel.split("'") else emptyList()
            // A label already at index 0 stays there, and one further down is taken out so it is
            // reinserted in second place. An unseen label becomes a new group of direct candidates
            // only, without composition.
            fun includeConfusion(raw: String, label: String) {
                val index = seen.indexOfFirst { it.label == label }
                if (index > 0) confusionGroups.add(seen.removeAt(index))
                else if (index == -1) {
                    val group = candidatesForPinyinGroup(label, raw, context, false)
                    if (group.isNotEmpty()) confusionGroups.add(PinyinCandidateGroup(label, group, input.length))
                }
            }
            // Only the reading half of the first 8 pairs is used.
            for ((reading, _) in pinyinConfusionKeys(compactInput, explicitReading).take(8)) {
                includeConfusion(reading, canonicalPinyinLabel(reading))
            }
            // Near-miss phrase keys are tried only for input of at least 4 letters with no erhua
            // reading and no direct candidates. At most 4 keys are used: learned and remote keys
            // first, then keys with more candidates, then by label.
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
            // Inserted at index 1, or at 0 when no group exists yet, so the leading group keeps
            // its place.
            if (confusionGroups.isNotEmpty()) seen.addAll(if (seen.isNotEmpty()) 1 else 0, confusionGroups)
        }

        // One-edit spellings with direct candidates, then fuzzy initial and final variants; each
        // is appended as a group of direct candidates when its label is new.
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

        // For one or two letters, every syllable extending the input becomes its own group; for
        // "zh" these could be "zha", "zhang" and so on, as far as the table holds them.
        if (compactInput.length <= 2 && !explicitApostrophe) {
            for (key in syllables.keys.asSequence()
                .filter { it.startsWith(compactInput) && it != compactInput }) {
                seen.add(PinyinCandidateGroup(key, candidatesForPinyinGroup(key, key, context, false), input.length))
            }
        }

        // Phrase keys extending the input plus keys matching its initials, at most 32 together.
        // With an apostrophe a key must read as an extension of the typed label.
        for (key in (prefixPhraseKeys(compactInput) + initialsKeys(compactInput).asSequence().take(MAX_EXPANSION_KEYS))
            .filter { !input.contains('\'') || canonicalPinyinLabel(it).startsWith(originalLabel) }
            .distinct()
            .take(MAX_EXPANSION_KEYS)) {
            val label = canonicalPinyinLabel(key)
            if (seen.any { it.label == label }) continue
            seen.add(PinyinCandidateGroup(label, candidatesForPinyinGroup(label, key, context, false), input.length))
        }

        // Input that does not segment into known syllables falls back to the syllables
        // it starts with, longest first.
        if (erhuaGroup == null) {
            // Index of the first apostrophe, -1 when there is none; when present, syllable
            // prefixes may not reach past the first segment.
            val firstApostrophe = input.indexOf('\'')
            // Syllable prefixes are the last resort: some part fails to split and the input has no
            // direct candidates.
            if (input.split("'").any { it.isEmpty() || segmentKnownSyllables(it) == null } &&
                inputCandidates(input).isEmpty()) {
                val firstSegment = input.substringBefore("'")
                // Vowel-bearing syllables the input starts with, longest first. "zhangx" does not
                // split because "x" has no vowel, so "zhang", "zhan" and "zha", if in the table,
                // would give groups consuming 5, 4 and 3 letters.
                val prefixes = syllables.keys.asSequence()
                    .filter {
                        it.any { c -> c in "aeiouv" } && input.startsWith(it) &&
                            (firstApostrophe < 0 || it.length <= firstSegment.length)
                    }
                    .sortedByDescending { it.length }
                    .map {
                        // An apostrophe right after the syllable counts as consumed: for "xian'q"
                        // the "xian" group consumes 5.
                        val length = it.length + if (input.getOrNull(it.length) == '\'') 1 else 0
                        PinyinCandidateGroup(it, candidatesForPinyinGroup(it, it, context, false), length)
                    }
                    .toList()
                val prefixLabels = prefixes.mapTo(HashSet(), PinyinCandidateGroup::label)
                seen.removeAll { it.label in prefixLabels }
                // Without dictionary readings the prefixes lead; with them, they follow.
                if (snappedChoices.isEmpty()) seen.addAll(0, prefixes) else seen.addAll(prefixes)
            }
        }

        // Final pass. Empty groups are dropped, the rest go through PinyinCandidatePresentation
        // and are ranked. Prefix groups built from the ranked readings are ranked too and appended
        // at the end, replacing any ranked group with the same label and consumed length. The
        // result passes through the presentation once more.
        return PinyinCandidatePresentation()
            .replaceGroups(
                seen.filter { it.candidates.isNotEmpty() }
                    .let { PinyinCandidatePresentation().replaceGroups(it).groups }
                    .let { groups ->
                rankGroups(groups, context, pinyin = compactInput).let { ranked ->
                    val visibleReadings = rankGroups(prefixCandidateGroups(input, ranked, false), context, pinyin = compactInput)
                    val visibleLabels = visibleReadings.mapTo(HashSet()) { it.label to it.consumedInputLength }
                    ranked.filter { (it.label to it.consumedInputLength) !in visibleLabels } + visibleReadings
                }
                }.map {
                // Consumed lengths count normalized characters; when normalization changed the
                // input they are mapped back onto the raw text.
                if (input == raw) it
                else it.copy(
                    consumedInputLength = if (it.consumedInputLength != input.length) {
                        // Finds the shortest raw prefix that normalizes to the consumed part. For
                        // raw "Ni Hao" and consumed 2, "N" gives "n" and "Ni" gives "ni", so the
                        // answer is 2. A group consuming all 5 letters maps to raw.length, 6,
                        // which covers the space. If no raw prefix matches, the normalized count
                        // is kept.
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


    /**
     * Keypad groups without the progressive extras; query scoping as in candidateGroups.
     */
    internal fun candidateGroupsForT9(raw: String, context: String = ""): List<PinyinCandidateGroup> {
        val scope = compositionContext(context)
        val active = activeScoring
        if (active?.history == scope) return candidateGroupsForT9InScope(raw, context)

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

    /**
     * locked lists syllables the user already fixed, and lockedInputLengths the digits each took;
     * both default to none.
     */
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

    /**
     * Builds the display groups, next-syllable choices and display segments for the digits typed
     * so far, given the locked syllables.
     */
    private fun progressiveCandidatesForT9InScope(
        raw: String,
        locked: List<String>,
        context: String,
        lockedInputLengths: List<Int>,
    ): T9ProgressiveCandidates {
        // Only keys 2 to 9 carry letters; any other character is ignored, so "64 426" reads as
        // "64426".
        val digits = raw.filter { it in '2'..'9' }
        if (digits.isEmpty()) return T9ProgressiveCandidates(emptyList(), emptyList())

        val compatibleLocked = compatibleT9Locks(digits, locked, lockedInputLengths)
        val loadedLengths = t9LockLengths(locked, lockedInputLengths).take(compatibleLocked.size)
        // Exact dictionary matches assume each lock consumed its whole spelling. When the loaded
        // lengths differ from the locks' letter counts, only decoded and locked-head matches are
        // used.
        val hasResolvedLockLengths = loadedLengths == compatibleLocked.map { it.length }

        // Tier-0 matches come first, then decoded and locked-head matches,
        // then the remaining tiers.
        val scored = mutableListOf<T9Match>()
        val exactMatches = if (hasResolvedLockLengths) t9Matches(digits, compatibleLocked) else emptyList()
        exactMatches.filterTo(scored) { it.tier == 0 }
        scored += decodedT9Matches(digits, compatibleLocked, loadedLengths)
        scored += lockedHeadT9Matches(digits, compatibleLocked, loadedLengths)
        exactMatches.filterNotTo(scored) { it.tier == 0 }
        // The first match for a label and consumed length wins, keeping the tier order above.
        val matches = scored.distinctBy { it.label to it.consumed }

        // Digits left after the locks.
        val remaining = digits.drop(loadedLengths.sum().coerceAtMost(digits.length))
        val groups = matches.mapNotNull { match ->
            val candidates = candidatesForPinyinGroup(match.label, match.key, context).distinct()
            var used = match.consumed
            // Splits the consumed digits over the label's syllables. Each locked syllable takes
            // its loaded length and each other syllable its letter count, always capped by what
            // remains. "ni'hao" consuming 4 gives [2, 2]; consuming 5 gives [2, 3].
            val inputParts = match.label.split("'").mapIndexed { index, part ->
                val loaded = loadedLengths.getOrNull(index)
                val length = (loaded ?: part.length).coerceAtMost(used)
                used -= length
                length
            }
            // A match whose label has no candidates gives no group.
            candidates.takeIf { it.isNotEmpty() }
                ?.let { PinyinCandidateGroup(match.label, it, match.consumed, inputParts) }
        }.toMutableList()
        // Dictionary readings for the digits under the same locks come after the matches.
        groups += dictionaryReadingGroups(digits, context, numeric = true, locked = compatibleLocked, lockedLengths = loadedLengths)
        // Synthetic syllable paths are tried only when no group covers every digit yet.
        if (groups.none { it.consumedInputLength == digits.length }) {
            groups += syntheticPrefixGroups(digits, context, true, compatibleLocked, loadedLengths)
        }
        val rankedGroups = rankGroups(groups.distinctBy { it.label to it.consumedInputLength }, context, digits)
        // Insertion-ordered map from syllable to the number of digits it covers, offered as
        // next-syllable choices.
        val nextSyllables = linkedMapOf<String, Int>()
        // When the locks already cover every digit, the choices are those offered with one lock
        // fewer, obtained by recursing with the last lock and its length removed.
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
                // The syllable after the locks in each ranked label is offered with its recorded
                // digit count, or its letter count capped at the remaining digits, if those digits
                // match its signature.
                val displayed = group.syllableInputLengths.getOrNull(compatibleLocked.size) ?: syllable.length.coerceAtMost(remaining.length)
                if (displayed > 0 && remaining.startsWith(t9SyllableDigits(syllable).take(displayed)))
                    nextSyllables.putIfAbsent(syllable, displayed)
            }
            // Then every table syllable whose full signature starts the remaining digits or
            // extends them. With "64" remaining, "ni" (64) gets 2 and "nin" (646) also gets 2.
            syllables.keys.forEach { syllable ->
                val full = t9SyllableDigits(syllable)
                if (remaining.startsWith(full) || full.startsWith(remaining))
                    nextSyllables.putIfAbsent(syllable, full.length.coerceAtMost(remaining.length))
            }
        }
        // Labels from readings can contain lexicon syllables outside the table; only table
        // syllables are offered, at most 48.
        val nextSyllableLabels = nextSyllables.keys
            .filter { syllables.containsKey(it) }
            .take(48)
        // Segments follow the top group when it covers every digit and has one length per
        // syllable. Each segment shows the first consumed letters of its syllable and is complete
        // when all were typed. They are used only if every segment consumed something and their
        // signatures rebuild the digits; otherwise t9DisplaySegments splits the digits.
        val displaySegments = rankedGroups.firstOrNull()
            ?.takeIf { it.consumedInputLength == digits.length && it.syllableInputLengths.size == it.label.split("'").size }
            ?.let { selected ->
                selected.label.split("'")
                    .zip(selected.syllableInputLengths)
                    .map { (syllable, consumed) -> T9DisplaySegment(syllable.take(consumed), consumed, consumed == syllable.length) }
                    .takeIf { segments -> segments.all { it.consumedInputLength > 0 } && segments.joinToString("") { t9SyllableDigits(it.text) } == digits }
            } ?: t9DisplaySegments(digits, rankedGroups.firstOrNull()?.label, compatibleLocked, loadedLengths)
        // Groups covering every digit; at most 64 of them lead the display.
        val completePhraseGroups = rankedGroups.filter { it.consumedInputLength == digits.length }
        val completePhrases = completePhraseGroups.take(64)
        val partialPhraseGroups = rankedGroups.filter { it.consumedInputLength != digits.length }
        // Leading-syllable prefixes of complete and partial readings, ranked like the main groups.
        val prefixCandidates = rankGroups(
            prefixCandidateGroups(digits, (completePhrases + partialPhraseGroups), numeric = true),
            context,
            digits,
        )
        // With exactly one lock, partial readings of up to two syllables also offer prefix groups.
        // These keep the Han candidates whose character count equals the syllable count.
        val sameLetterPartials = if (compatibleLocked.size != 1) emptyList() else (rankedGroups
            .filter { it.consumedInputLength < digits.length && it.label.split("'").size <= 2 }
            .mapNotNull { group ->
                val surfaceLength = group.label.split("'").size
                group.candidates.filter { surface -> surface.containsHan() && surface.codePointCount(0, surface.length) == surfaceLength }
                    .takeIf { it.isNotEmpty() }
                    ?.let { group.copy(candidates = it, isPrefix = true) }
            })

        // Prefix groups with the same label and consumed length merge, the first group's
        // candidates in front.
        val completePrefixes = (prefixCandidates + sameLetterPartials)
            .groupBy { it.label to it.consumedInputLength }
            .map { entry -> entry.value.first().copy(candidates = entry.value.flatMap { it.candidates }.distinct()) }
        val completeKeys = completePrefixes.mapTo(mutableSetOf()) { it.label to it.consumedInputLength }
        // Display order: complete groups, then merged prefixes, then up to 16 partial groups not
        // already shown as a prefix.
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
        // Keyed by label and consumed length so each prefix appears once, in first-seen order.
        val groups = linkedMapOf<Pair<String, Int>, PinyinCandidateGroup>()
        for (reading in readings) {
            if (reading.consumedInputLength <= 0) continue
            val labelSyllables = reading.label.split("'")
            val prefix = input.take(reading.consumedInputLength)
            // Per-syllable lengths come from the group when it has a positive one for each
            // syllable. Otherwise the label is rematched against the consumed input, and a reading
            // with no match is skipped.
            val lengths = reading.syllableInputLengths.takeIf { it.size == labelSyllables.size && it.all { length -> length > 0 } }
                ?: PinyinReadingMatcher(listOf(reading.label to reading.label)).matches(prefix, numeric).firstOrNull()?.lengths
                ?: continue
            var inputCursor = 0
            for (syllableCount in 1..labelSyllables.size) {
                inputCursor += lengths[syllableCount - 1]
                // In letter mode an apostrophe right after a syllable belongs to that syllable's
                // span.
                if (!numeric && input.getOrNull(inputCursor) == '\'') inputCursor++
                if (inputCursor >= input.length) break
                // For "nihao" read "ni'hao" with lengths [2, 3], one syllable gives "ni" at cursor
                // 2. Two syllables reach 5, the whole input, and stop, so full-length groups never
                // come from here.
                val label = labelSyllables.take(syllableCount).joinToString("'")
                val key = label to inputCursor
                if (key in groups) continue
                // A one-syllable prefix keeps all single Han characters, uncapped. Longer prefixes
                // keep Han words of exactly that many characters, capped.
                val candidates = directCandidatesForLabel(label).filter {
                    if (syllableCount == 1) isSingleHanCandidate(it)
                    else it.containsHan() && it.codePointCount(0, it.length) == syllableCount
                }.distinct().let { values -> if (syllableCount == 1) values else values.take(MAX_PINYIN_GROUP_CANDIDATES) }
                if (candidates.isNotEmpty()) groups[key] = PinyinCandidateGroup(
                    label,
                    candidates,
                    inputCursor,
                    lengths.take(syllableCount),
                    isPrefix = true,
                )
            }
        }
        return groups.values.toList()
    }


    /**
     * Orders the candidates inside each group, then orders the current batch of groups. In letter
     * mode the batch is the groups whose letters equal pinyin; in keypad mode it is the groups
     * covering every digit.
     */
    private fun rankGroups(groups: List<PinyinCandidateGroup>, context: String, digits: String? = null, pinyin: String? = null): List<PinyinCandidateGroup> {
        val contextKey = compositionContext(context)
        val exactByGroup = HashMap<String, Set<String>>()
        val segmentedByGroup = HashMap<String, Set<String>>()
        val canonicalExactGroups = HashSet<String>()
        val target = HashSet<String>()
        groups.forEach { group ->
            val exact = directCandidatesForLabel(group.label).toSet()
            exactByGroup[group.label] = exact
            if (exact.isNotEmpty()) {
                canonicalExactGroups += group.label
            }
            // Composed texts are computed only for multi-syllable labels carrying candidates
            // beyond the exact ones, the only groups that can hold a decoded match.
            val segmented = if (
                group.label.contains('\'') &&
                group.candidates.any { it !in exact }
            ) {
                combineSyllables(group.label.split("'"), context).toSet()
            } else {
                emptySet()
            }
            segmentedByGroup[group.label] = segmented
            // The target is the group whose keypad signature equals the digits, or whose letters
            // equal the typed pinyin. Its exact and decoded candidates form the set that
            // contextualEvidence checks for confirmation.
            val isTargetGroup = if (digits != null) {
                t9Signature(group.label) == digits
            } else {
                group.label.replace("'", "") == pinyin
            }
            if (isTargetGroup) {
                target += group.candidates.filter { it in exact || it in segmented }
            }
        }
        val phraseOrder = buildList { groups.forEach { g -> addAll(g.candidates) } }.toSet()
        // The composition context serves as both key and context, with online suggestions allowed.
        val evidence = contextualEvidence(contextKey, contextKey, true, target)
        // Only context suggestions that already appear in some group are ranked.
        val orderedContextValues = evidence.values.filter { it in phraseOrder }
        val contextRank = orderedMixedSuggestions(orderedContextValues)
        // Position among the confirmed personal associations that matched the target set.
        val confirmedContextRank = evidence.confirmed.withIndex().associate { it.value to it.index }
        val contextRankByValue = contextRank.withIndex().associate { it.value to it.index }

        val ranked = groups.map { group ->
            val plainLabel = group.label.replace("'", "")
            val exact = exactByGroup[group.label].orEmpty()
            val segmented = segmentedByGroup[group.label].orEmpty()
            // Keypad picks learned for exactly these digits count only for groups covering all
            // digits.
            val learned = if (digits != null && group.consumedInputLength == digits.length) {
                this.learned["@t9:$digits"].orEmpty().filter { it in group.candidates }
            } else {
                emptyList()
            }
            // Scenes passed to the choice statistics: the label, its plain spelling and, for full
            // keypad groups, the digit key.
            val scenes = listOf("zh:p:${group.label}", "zh:p:$plainLabel") +
                (if (digits != null && group.consumedInputLength == digits.length) listOf("zh:p:@t9:$digits") else emptyList())
            // Learned words of the label and its plain spelling plus keypad picks, ordered by the
            // statistics; a candidate's index here is its personal order.
            val learnedOrder = choiceMemory.rank(scenes, this.learned[group.label].orEmpty() + this.learned[plainLabel].orEmpty() + learned)
            // Each candidate keeps its dictionary position and gets personal and context positions
            // when it has them; rankSmartCandidates weighs them.
            val ordered = group.candidates.mapIndexed { index, candidate ->
                SmartCandidate(
                    text = candidate,
                    pinyin = group.label,
                    consumedInputLength = group.consumedInputLength,
                    match = when {
                        candidate in exact -> CandidateMatch.EXACT
                        candidate in segmented -> CandidateMatch.DECODED
                        else -> CandidateMatch.COMPLETION
                    },
                    dictionaryOrder = index,
                    personalOrder = learnedOrder.indexOf(candidate).takeIf { it >= 0 },
                    contextOrder = contextRankByValue[candidate],
                    confirmedContextOrder = confirmedContextRank[candidate],
                )
            }
            .let(::rankSmartCandidates)
            .map { it.text }
            // Only the target group gets emoji or symbol follow-ups: followers of its first three
            // exact words, punctuation excluded, at most three.
            val symbolFollowups = if (
                if (digits != null) t9Signature(group.label) == digits else plainLabel == pinyin
            ) {
                ordered.asSequence()
                    .filter { it in exact }
                    .take(3)
                    .flatMap { word -> next[word].orEmpty().asSequence() }
                    .filter { isEmojiOrSymbol(it) && !isPunctuationSuggestion(it) }
                    .distinct()
                    .take(3)
                    .toList()
            } else {
                emptyList()
            }
            group.copy(
                candidates = insertDecorativeSuggestions(ordered, symbolFollowups),
                exactCandidates = exact,
            )
        }

        // In letter mode without any context ranking, groups keep their incoming order.
        if (digits == null && contextRank.isEmpty()) return ranked

        // The current batch: letter groups spelling the input exactly, or keypad groups covering
        // all digits.
        val currentBatch = ranked.filter { group ->
            if (digits == null) group.label.replace("'", "") == pinyin
            else group.consumedInputLength == digits.length
        }
        val batchContextScores = LinkedHashMap<String, Int>()
        if (contextRank.isNotEmpty()) {
            currentBatch.forEach { group ->
                val exactCandidates = exactByGroup[group.label].orEmpty() + segmentedByGroup[group.label].orEmpty()
                // A group's score is the best context rank among its exact and decoded candidates;
                // none gives Int.MAX_VALUE.
                val bestRank = exactCandidates.mapNotNull { contextRankByValue[it] }.minOrNull()
                batchContextScores[group.label] = bestRank ?: Int.MAX_VALUE
            }
        }

        if (digits == null) {
            // If no current group has context evidence, order is unchanged.
            if (batchContextScores.values.all { it == Int.MAX_VALUE }) return ranked
            val currentLabels = currentBatch.mapTo(HashSet(currentBatch.size)) { it.label }
            val sortedCurrent = currentBatch.sortedWith(
                compareBy<PinyinCandidateGroup> { batchContextScores[it.label] ?: Int.MAX_VALUE }
            ).iterator()
            // Only slots holding current-batch groups are refilled, in sorted order, and the other
            // groups keep their positions. With [A current rank 5, B other, C current rank 1] the
            // result is [C, B, A].
            return ranked.map { group -> if (group.label in currentLabels) sortedCurrent.next() else group }
        }

        // Labels previously chosen for these digits, most relevant first.
        val groupChoices = choiceMemory.choices("zh:g:$digits")
        val confirmedScores = LinkedHashMap<String, Int>()
        currentBatch.forEach { group ->
            val exactCandidates = exactByGroup[group.label].orEmpty() + segmentedByGroup[group.label].orEmpty()
            // Best confirmed-context rank per group, which sorts ahead of remembered group
            // choices.
            val bestRank = exactCandidates.mapNotNull { confirmedContextRank[it] }.minOrNull()
            confirmedScores[group.label] = bestRank ?: Int.MAX_VALUE
        }
        // Exact T9 spellings first, then confirmed context, remembered group choices and context rank.
        val t9Ranked = currentBatch.sortedWith(
            compareBy<PinyinCandidateGroup> { if (t9Signature(it.label) == digits) 0 else 1 }
                .thenBy { confirmedScores[it.label] ?: Int.MAX_VALUE }
                .thenBy { groupChoices.indexOf(it.label).takeIf { index -> index >= 0 } ?: Int.MAX_VALUE }
                .thenBy { batchContextScores[it.label] ?: Int.MAX_VALUE }
                .thenBy { it.label !in canonicalExactGroups }
                .thenByDescending { learned[it.label]?.size ?: 0 }
                .thenBy { it.label.length }
        )
        // Full-length groups in keypad order, then partial groups in their incoming order.
        return t9Ranked + ranked.filter { it.consumedInputLength != digits.length }
    }

    // Keeps the local syllable within the first six entries, inserting it at position five if needed.
    private fun withLocalSyllable(exact: List<String>, local: String?): List<String> {
        // Nothing changes when local is missing or already among the first six. Otherwise, with
        // exact [a, b, c, d, e, f, g] local goes sixth, [a, b, c, d, e, local, f, g], and any
        // later copy of local is removed.
        if (local.isNullOrBlank() || local in exact.take(6)) return exact
        return exact.take(5) + local + exact.drop(5).filter { it != local }
    }

    /**
     * True only for normalized input of 4 to 96 characters with no direct candidates, no initials
     * match, and no phrase key extending it. With no phrase keys at all the last check holds.
     */
    fun shouldAskLlm(raw: String): Boolean {
        val input = normalizedLookupInput(raw)
        if (input.length !in 4..96) return false
        val compact = input.replace("'", "")
        if (inputCandidates(input).isNotEmpty()) return false
        if (compact.length >= 2 && initialsKeys(compact).isNotEmpty()) return false
        return prefixPhraseKeys(compact).all { it.replace("'", "") == compact }
    }

    /**
     * Returns the input split into known syllables joined by apostrophes, keeping typed
     * boundaries; "nihao" becomes "ni'hao" when both syllables are known. An empty or unsplittable
     * part, or a result over the limit, returns the normalized input unchanged.
     */
    fun segmentForOnDeviceModel(raw: String): String {
        val input = normalizedLookupInput(raw)
        if (input.isBlank() || input.length > MAX_ON_DEVICE_PINYIN_CHARS) return input
        val parts = input.split("'")
        if (parts.any { it.isEmpty() }) return input
        val segments = ArrayList<String>()
        for (part in parts) {
            segments.addAll(segmentKnownSyllables(part) ?: return input)
        }
        return segments.joinToString("'").takeIf { it.length <= MAX_ON_DEVICE_PINYIN_CHARS } ?: input
    }

    // Splits the input into the fewest known syllables, or returns null when no split exists.
    private fun segmentKnownSyllables(input: String): List<String>? {
        if (input.isEmpty()) return emptyList()
        // Pieces are at most as long as the longest syllable, with the bound never below 6
        // letters.
        val maxLength = maxOf(6, syllables.keys.maxOfOrNull { it.length } ?: 0)
        // best[i] holds the fewest-piece split of the input from i to the end, filled right to
        // left; best[input.length] is the empty split.
        val best = arrayOfNulls<List<String>>(input.length + 1)
        best[input.length] = emptyList()
        for (start in input.lastIndex downTo 0) {
            // Longer pieces are tried first and only a strictly shorter split replaces the stored
            // one, so among equal counts the longest first piece wins: "xian" stays one piece
            // rather than "xi" and "an".
            for (end in minOf(input.length, start + maxLength) downTo start + 1) {
                val piece = input.substring(start, end)
                // Vowel-less spellings such as "zh" are never pieces, so "zhg" has no split.
                if (!isCombinableSyllable(piece)) continue
                val rest = best[end] ?: continue
                val candidate = listOf(piece) + rest
                val current = best[start]
                if (current == null || candidate.size < current.size) {
                    best[start] = candidate
                }
            }
        }
        return best[0]
    }

    /**
     * Static dictionary labels, precomputed for every phrase key, are checked first, then the
     * memo. After 4096 memo entries new labels are still computed but no longer stored.
     */
    fun canonicalPinyinLabel(raw: String): String {
        staticDictionaryCache?.labels?.get(raw)?.let { return it }
        return canonicalLabelCache[raw] ?: run {
            val value = computeCanonicalPinyinLabel(raw)
            if (canonicalLabelCache.size < 4096) {
                canonicalLabelCache[raw] = value
            }
            value
        }
    }

    /**
     * "xi'an" with both parts known stays "xi'an"; "nihao" becomes "ni'hao". "ni'hao'" has an
     * empty part, so it is rejoined as "nihao" and then split. Input that cannot be split comes
     * back normalized.
     */
    private fun computeCanonicalPinyinLabel(raw: String): String {
        val stripped = normalizedLookupInput(raw)
        if (stripped.isBlank()) return ""
        val syllablesInLabel = stripped.split("'")
        if (syllablesInLabel.size > 1 && syllablesInLabel.none { it.isBlank() }) {
            // Typed boundaries win when every part is a known syllable.
            if (syllablesInLabel.all { isKnownPinyinSyllable(it) }) return stripped
            // Otherwise each part is split on its own, and a part that cannot be split stays as
            // typed.
            return syllablesInLabel.flatMap { segmentKnownSyllables(it) ?: listOf(it) }.joinToString("'")
        }
        // Empty segments or a single segment: drop the separators and segment afresh.
        val joined = stripped.replace("'", "")
        // An apostrophe-free known syllable is its own label.
        if (stripped == joined && isKnownPinyinSyllable(joined)) return joined
        return segmentKnownSyllables(joined)?.joinToString("'") ?: stripped
    }

    // Static dictionary cache.
    private var staticDictionaryCache: StaticDictionary? = null

    // Memoised canonical labels, bounded at 4096 entries.
    private val canonicalLabelCache = HashMap<String, String>()

    // Per-query memo of reading matches; null outside a composition.
    private var activeScoring: CompositionQuery? = null

    /**
     * Returns up to 32 splits of the input into vowel-bearing syllables, best first: a whole-input
     * syllable leads, then splits by falling score and fewer pieces.
     */
    private fun knownSyllableSegmentations(input: String): List<List<String>> {
        // One path: the syllables so far and their summed score.
        class Segmentation(val parts: List<String>, val score: Int)

        if (input.isBlank()) return emptyList()
        // Table and lexicon syllables, longest first and then alphabetical, so iteration order is
        // stable.
        val known = (syllables.keys + lexicon.pinyinSyllables)
            .filter { value -> value.any { it in "aeiouv" } }
            .distinct()
            .sortedWith(
                compareByDescending<String> { it.length }
                    .thenBy { it }
            )
        // Bounded beam: keep only the best scored paths at each endpoint.
        val beams = Array(input.length + 1) { mutableListOf<Segmentation>() }
        // The empty path starts at position 0; positions no path reaches are skipped.
        beams[0].add(Segmentation(emptyList(), 0))
        for (start in input.indices) {
            if (beams[start].isEmpty()) continue
            known.forEach { value ->
                if (!input.startsWith(value, start)) return@forEach
                val end = start + value.length
                // Capped at 16, the count adds little, while each extra letter adds hundreds:
                // "xian" scores 1600 plus its count, "xi" and "an" together 400 + 400 plus theirs.
                val vocabularyCount = directCandidates(value).distinct().size.coerceAtMost(16)
                // Longer syllables dominate the score; the vocabulary count breaks ties.
                val score = value.length * value.length * 100 + vocabularyCount
                beams[start].forEach { path ->
                    val candidate = Segmentation(path.parts + value, path.score + score)
                    // Every path ending at start is extended; a path with the same parts already
                    // at end is not added twice.
                    if (beams[end].none { it.parts == candidate.parts }) beams[end].add(candidate)
                }
                beams[end].sortWith(
                    compareByDescending<Segmentation> { it.score }.thenBy { it.parts.size }
                )
                // Each endpoint keeps its best 128 paths by score, then by fewer syllables.
                if (beams[end].size > 128) beams[end].subList(128, beams[end].size).clear()
            }
        }
        // A whole-input syllable comes first.
        val whole = if (isKnownPinyinSyllable(input)) listOf(input) else null
        // The one-part path equal to the input is removed because the whole-input syllable is
        // already placed first.
        return (listOfNotNull(whole) + beams[input.length]
            .filterNot { it.parts.size == 1 && it.parts.firstOrNull() == input }
            .sortedWith(
                compareByDescending<Segmentation> { it.score }
                    .thenBy { it.parts.size }
            )
            .map { it.parts }).distinct().take(32)
    }

    /**
     * Finds dictionary keys whose reading matches the input in letters or keypad digits, after the
     * locked syllables. Results are memoised in the active query under an identity built from all
     * four arguments; outside a query nothing is memoised.
     */
    private fun matchingReadings(
        input: String,
        numeric: Boolean = false,
        locked: List<String> = emptyList(),
        lockedLengths: List<Int> = emptyList()
    ): List<PinyinReadingMatcher.Match> {
        val identity = listOf(
            input,
            numeric.toString(),
            locked.joinToString("'"),
            lockedLengths.joinToString(",")
        ).joinToString("|")
        activeScoring?.readings?.get(identity)?.let { return it }
        // Overlay matches come before static ones, so distinctBy keeps the overlay copy of a key
        // and length pair.
        val read = overlayIndex().readings.matches(input, numeric, locked, lockedLengths) +
            staticDictionary().index.readings.matches(input, numeric, locked, lockedLengths)
        // Order: labels whose spelling, or keypad signature, equals the input first; then keys
        // with direct candidates, then more candidates, fewer syllables and shorter keys.
        val matches = read
            .distinctBy { it.key to it.lengths }
            .sortedWith(
                compareBy<PinyinReadingMatcher.Match> {
                    val spelled = it.label.replace("'", "")
                    (if (numeric) t9Signature(spelled) else spelled) != input.replace("'", "")
                }
                    .thenBy { directCandidates(it.key).isEmpty() }
                    .thenByDescending { directCandidates(it.key).distinct().size }
                    .thenBy { it.lengths.size }
                    .thenBy { it.key.length }
            )
        activeScoring?.readings?.put(identity, matches)
        return matches
    }

    /**
     * One group per label, each consuming the whole input, with words of all matched keys before
     * the label's own. Syllable lengths come from the label's first match, its best-sorted one.
     * Labels without words are skipped before the group count is capped.
     */
    private fun dictionaryReadingGroups(
        input: String,
        context: String,
        numeric: Boolean = false,
        locked: List<String> = emptyList(),
        lockedLengths: List<Int> = emptyList()
    ): List<PinyinCandidateGroup> =
        matchingReadings(input, numeric, locked, lockedLengths)
            .groupBy { it.label }
            .asSequence()
            .mapNotNull { (label, matches) ->
                val words = (directCandidatesForKeys(matches.map { it.key }.distinct()) +
                    directCandidatesForLabel(label))
                    .distinct()
                    .let(::retainSingleHanInventory)
                if (words.isEmpty()) null
                else PinyinCandidateGroup(
                    label,
                    words,
                    input.length,
                    matches.first().lengths
                )
            }
            .take(MAX_PINYIN_CANDIDATE_GROUPS)
            .toList()

    /** Preserve typed syllable boundaries when dictionary correction fails. */
    private fun syntheticPrefixGroups(
        input: String,
        context: String,
        numeric: Boolean = false,
        locked: List<String> = emptyList(),
        lockedLengths: List<Int> = emptyList()
    ): List<PinyinCandidateGroup> {
        // A partial path: the chosen syllables, the input used per syllable, and the letters of
        // those syllables not yet typed.
        class Path(val parts: List<String>, val lengths: List<Int>, val missing: Int)

        // Empty input, more than 96 characters, a leading apostrophe or a doubled one yields
        // nothing.
        if (input.isEmpty() || input.length > 96 || input.startsWith("'") || input.contains("''")) return emptyList()
        // Letter-only, vowel-bearing syllables paired with what they look like when typed:
        // themselves, or their keypad signature.
        val entries = (syllables.keys + lexicon.pinyinSyllables).filter { entry ->
            entry.isNotEmpty() && entry.all { it in 'a'..'z' } && entry.any { it in "aeiouv" }
        }.map { it to if (numeric) t9Signature(it) else it }
        val lockLengths = t9LockLengths(locked, lockedLengths)
        // Paths start after the locks' digits, seeded with the locks themselves.
        val start = minOf(lockLengths.sum(), input.length)
        val beams = Array(input.length + 1) { mutableListOf<Path>() }
        beams[start].add(Path(locked, lockLengths, 0))
        for (position in start until input.length) {
            if (beams[position].isEmpty()) continue
            entries.forEach { (label, signature) ->
                var consumed = 0
                // Counts how many leading characters of the syllable's signature match the input
                // at this position.
                while (consumed < signature.length && position + consumed < input.length &&
                    signature[consumed] == input[position + consumed]
                ) consumed++
                // Try every matched prefix length, longest first; a following
                // apostrophe is consumed together with the span.
                for (length in consumed downTo 1) {
                    val separator = if (input.getOrNull(position + length) == '\'') 1 else 0
                    val next = position + length + separator
                    val target = beams[next]
                    beams[position].forEach { path ->
                        target += Path(
                            path.parts + label,
                            path.lengths + length,
                            path.missing + signature.length - length
                        )
                    }
                    // Each endpoint keeps the 32 paths with the fewest missing letters, then
                    // fewest syllables.
                    target.sortWith(
                        compareBy<Path> { it.missing }
                            .thenBy { it.parts.size }
                    )
                    if (target.size > 32) target.subList(32, target.size).clear()
                }
            }
        }
        // Only paths covering the whole input become groups, one per distinct syllable list,
        // composed from their label.
        return beams.last().distinctBy { it.parts }.mapNotNull { path ->
            val label = path.parts.joinToString("'")
            val words = candidatesForPinyinGroup(label, label, context, compose = true)
            if (words.isEmpty()) null
            else PinyinCandidateGroup(label, words, input.length, path.lengths)
        }
    }

    /**
     * Exact dictionary readings when any exist, else synthetic readings.
     */
    private fun mixedPinyinGroups(input: String, context: String): List<PinyinCandidateGroup> =
        dictionaryReadingGroups(input, context).ifEmpty { syntheticPrefixGroups(input, context) }


    // Learned picks come first, then single characters, the other direct
    // candidates, composed syllables and finally longer prefix phrases.
    private fun candidatesForPinyinGroup(
        label: String,
        sourceKey: String,
        context: String,
        compose: Boolean = true,
    ): List<String> {
        val normalizedLabel = directCandidatesForLabel(label)
        // The raw spelling's candidates join only when it differs from the label yet reads as that
        // label, for example "nihao" for "ni'hao".
        val normalizedSource = if (sourceKey != label && canonicalPinyinLabel(sourceKey) == label) {
            directCandidates(sourceKey)
        } else {
            emptyList()
        }
        val direct = normalizedLabel + normalizedSource
        // Without composition only direct candidates are returned, blanks removed and
        // deduplicated.
        if (!compose) return retainSingleHanInventory(direct.filter { it.isNotBlank() }.distinct())
        val collapsed = label.replace("'", "")
        val preserveSyllableBoundary = label.contains('\'')
        // Longer phrases starting with these letters, at most 512 words. When the label has
        // boundaries, each phrase must read as its extension.
        val phrase = prefixPhraseKeys(collapsed)
            .filter { it.replace("'", "") != collapsed }
            .filter { !preserveSyllableBoundary || canonicalPinyinLabel(it).startsWith(label) }
            .flatMap { directCandidates(it).asSequence() }
            .distinct()
            .take(512)
            .toList()
        // Labels of two or more syllables also get composed texts.
        val combined = label.split("'")
            .filter { it.isNotBlank() }
            .takeIf { it.size > 1 }
            ?.let { combineSyllables(it, context) }
            .orEmpty()
        // Single-character candidates are promoted ahead of longer direct words.
        val exact = direct.filter { it.codePointCount(0, it.length) == 1 }
        val directSet = direct.toHashSet()
        val exactSet = exact.toHashSet()
        // Learned picks count only if they are direct candidates of this group.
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
     * Memoised per query. For "ni'hao" the keys are "ni'hao" and "nihao", since "nihao" reads back
     * as "ni'hao". For "xi'an" only "xi'an" is used, because "xian" reads as the single syllable
     * "xian".
     */
    private fun directCandidatesForLabel(label: String): List<String> = activeScoring
        ?.labelValues
        ?.get(label)
        ?: run {
            val collapsed = label.replace("'", "")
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

    /**
     * Vowel-less spellings are excluded, so initials never count as syllable pieces.
     */
    private fun isCombinableSyllable(value: String) =
        isKnownPinyinSyllable(value) && value.any { it in "aeiouv" }

    /**
     * A single vowel-less letter is not a standalone syllable.
     */
    private fun isStandaloneSyllable(value: String) =
        isKnownPinyinSyllable(value) && (value.length >= 2 || value.any { it in "aeiouv" })

    /**
     * Reads a trailing `r` that does not segment on its own as an erhua
     * `er` syllable and offers the candidates that end in `\u513f`.
     */
    private fun erhuaCandidateGroup(input: String, context: String): PinyinCandidateGroup? {
        // Only apostrophe-free input of at least 3 letters, ending in "r", that does not split on
        // its own.
        if (input.contains('\'') || input.length < 3 || !input.endsWith("r") ||
            segmentKnownSyllables(input) != null
        ) return null
        // "huar" becomes "huaer", so the trailing "r" can read as the syllable "er".
        val variant = input.dropLast(1) + "er"
        compactKeys(variant).forEach { key ->
            val label = canonicalPinyinLabel(key)
            val syllables = label.split("'")
            // The reading must end in "er" after a syllable other than "e", which rules out
            // "e'er".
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
        val directErhua = direct.filter { it.endsWith("\u513f") }
        // Direct candidates for the whole split with that ending are put first.
        if (directErhua.isNotEmpty()) {
            return PinyinCandidateGroup(label, (directErhua + direct).distinct(), input.length)
        }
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
            abs(a.length - b.length)

    /**
     * Common initial/final confusions and typing slips. A spelling is
     * kept when it has direct candidates, together with its compact keys.
     */
    private fun fuzzyPinyinAlternatives(input: String): List<String> {
        // Returns at most 31 alternatives: misspellings with direct candidates and dictionary keys
        // with the same letters as any variant.
        if (input.isBlank()) return emptyList()
        val result = LinkedHashSet<String>()
        // Each pair works in both directions and replaces every occurrence. "zhang" yields "zang"
        // via "zh", "zhan" via "ang" to "an", and "zhangg" via "an" to "ang".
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
        // A leading "h" before z, c or s moves after it: "hzang" becomes "zhang".
        if (input.length > 1 && input[0] == 'h' && input[1] in "zcs") {
            val rest = input.drop(1)
            addFuzzyAlternative(
                input,
                result,
                rest[0].toString() + "h" + rest.drop(1),
            )
        }
        // A z, c or s initial without "h" gets one: "zang" becomes "zhang".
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
                // Only a final at the very end is swapped: "zhagn" from "zhang", "xain" from
                // "xian".
                addFuzzyAlternative(input, result, input.dropLast(from.length) + to)
            }
        }
        // The LinkedHashSet keeps first-added order and drops repeats before the cut.
        return result.take(31)
    }

    private fun addFuzzyAlternative(
        input: String,
        result: LinkedHashSet<String>,
        candidate: String,
    ) {
        // The input itself never counts as an alternative.
        if (candidate == input) return
        val hasDirectLexiconLabel = directCandidates(candidate).isNotEmpty()
        if (hasDirectLexiconLabel) result.add(candidate)
        // Keys with the same letters are added even when the spelling itself has no direct
        // candidates.
        result.addAll(compactKeys(candidate))
    }

    /**
     * Text containing any non-Han code point fits any span; pure Han text must have exactly one
     * character per consumed syllable.
     */
    private fun fitsSyllableSpan(word: String, consumed: Int): Boolean {
        val codePoints = word.codePoints().toArray()
        return codePoints.any { !isHanCharacter(it) } || codePoints.size == consumed
    }

    private inline fun <T> withCompositionScoring(
        context: String,
        block: () -> T,
    ): T {
        val history = compositionContext(context)
        val previous = activeScoring
        if (previous?.history == history) return block()
        activeScoring = CompositionQuery(history, newCompositionScorer(history))
        return try {
            block()
        } finally {
            activeScoring = previous
        }
    }

    /**
     * Reuses the query's scorer when the history matches; otherwise returns a fresh scorer that
     * nothing else shares.
     */
    private fun compositionScorer(context: String): CompositionTransitionScorer {
        val history = compositionContext(context)
        return activeScoring
            ?.takeIf { it.history == history }
            ?.scorer
            ?: newCompositionScorer(history)
    }

    /**
     * The scorer's continuations for a history are the first 64 distinct contextual words,
     * gathered without online suggestions.
     */
    private fun newCompositionScorer(context: String) = CompositionTransitionScorer(
        context = context,
        continuations = { contextHistory ->
            contextualEvidence(contextHistory, contextHistory, false)
                .values
                .distinct()
                .take(64)
        },
    )


    /**
     * The bonus is the bit length of the integer weight, capped at 16: weight 500 gives 9 and
     * weight 1 gives 1. A weight below 1 falls back to 12 for bundled or everyday phrases and 0
     * otherwise.
     */
    private fun phraseFrequencyBonus(label: String): Int {
        val bucket = phraseWeight(label).toInt().coerceAtLeast(0).takeIf { it > 0 }
            ?.let { 32 - Integer.numberOfLeadingZeros(it) }?.coerceAtMost(16) ?: 0
        if (bucket > 0) return bucket
        val unspaced = label.replace("'", "")
        return if (bundledPhrases.containsKey(label) || bundledPhrases.containsKey(unspaced) ||
            lexicon.everydayPinyinPhrases.containsKey(label) || lexicon.everydayPinyinPhrases.containsKey(unspaced)
        ) 12 else 0
    }

    /**
     * Composes text for a syllable list by dynamic programming. best[end] holds up to 64 scored
     * texts covering the first end syllables, extended by dictionary words spanning up to 8
     * syllables. Lists over 32 syllables yield nothing.
     */
    private fun combineSyllables(segments: List<String>, context: String): List<String> {
        if (segments.isEmpty() || segments.size > 32) return emptyList()
        val key = segments.joinToString("'") to compositionContext(context)
        // A hit for the whole list and context returns immediately.
        combinationCache.get(key)?.let { return it.map { candidate -> candidate.text } }
        val scorer = compositionScorer(context)
        val best = Array(segments.size + 1) { emptyList<ScoredText>() }
        // The empty text seeds the chain.
        best[0] = listOf(ScoredText("", 0))
        for (end in 1..segments.size) {
            // A memoised result for this prefix and context is reused instead of recomputed.
            combinationCache.get(segments.take(end).joinToString("'") to key.second)?.let {
                best[end] = it
                continue
            }
            // Only words spanning at most 8 syllables are tried.
            for (start in maxOf(0, end - 8) until end) {
                if (best[start].isEmpty()) continue
                val parsed = segments.subList(start, end)
                val pinyin = parsed.joinToString("'")
                val displayLength = end - start
                // Words of the span with one Han character per syllable, or with any non-Han text,
                // at most 64.
                val direct = directCandidatesForLabel(pinyin)
                    .filter { it.isNotBlank() }
                    .filter { fitsSyllableSpan(it, parsed.size) }
                    .distinct()
                    .take(64)
                if (direct.isEmpty()) continue
                // Multi-syllable spans earn a phrase-frequency bonus, larger near the start of the input.
                val phraseBonus = if (displayLength > 1) phraseFrequencyBonus(pinyin) + maxOf(0, 8 - start) else 0
                // Paths already at end are offered again, so the best 64 across all span lengths
                // survive.
                val selected = StableTextTopK(64)
                best[end].forEach { selected.offer(it.text, it.score) }
                best[start].forEach { parent ->
                    // Each word is scored against the text it extends.
                    val prepared = scorer.prepare(parent.text)
                    direct.forEachIndexed { index, word ->
                        val text = parent.text + word
                        // The score adds span squared times 100, the bonus and the transition
                        // score, minus the word's position. A 2-syllable word starting at 0 in
                        // first position earns 400 plus its frequency bonus plus 8 before the
                        // transition score.
                        val clauseScore = parent.score + displayLength * 100 * displayLength +
                            phraseBonus - index +
                            prepared.score(word, text)
                        selected.offer(text, clauseScore)
                    }
                }
                best[end] = selected.toList()
            }
            // Each prefix result is memoised, so a longer list sharing this prefix reuses it.
            combinationCache.set(segments.take(end).joinToString("'") to key.second, best[end])
        }
        // Empty when no chain covered every syllable.
        return best.last().map { it.text }
    }

    /**
     * Up to six candidates for keypad digits; query scoping as in candidates.
     */
    @Throws(IOException::class)
    fun candidatesForT9(raw: String, context: String = ""): List<String> {
        val key = compositionContext(context)
        if (activeScoring?.history == key) return candidatesForT9InScope(raw, context)
        val previous = activeScoring
        activeScoring = CompositionQuery(key, newCompositionScorer(key))
        return try {
            candidatesForT9InScope(raw, context)
        } finally {
            activeScoring = previous
        }
    }

    @Throws(IOException::class)
    private fun candidatesForT9InScope(raw: String, context: String): List<String> {
        val digits = raw.filter { it in '2'..'9' }
        if (digits.isBlank()) return emptyList()
        val matches = t9Matches(digits)
        // Remote phrases whose signature equals the digits, starts them or extends them.
        val phraseCandidates = remotePhrases.asSequence()
            .filter {
                val signature = t9Signature(it.key)
                signature == digits || digits.startsWith(signature) || signature.startsWith(digits)
            }
            .flatMap { it.value.asSequence() } +
            matchingReadings(digits, true).asSequence()
                .flatMap { directCandidates(it.key).asSequence() } +
            matches.asSequence()
                .filter { it.consumed == digits.length }
                .flatMap { directCandidates(it.key).asSequence() }
        // Candidates from the progressive groups, merged after the phrase candidates.
        val readingCandidates = progressiveCandidatesForT9InScope(digits, emptyList(), context, emptyList())
            .groups
            .flatMap { it.candidates }
        val candidates = mergeReadingCandidates(emptyList(), phraseCandidates.toList(), readingCandidates)
        // Text of the first table syllable whose signature of two or more digits starts the
        // digits; it is kept within the first six.
        val localSyllable = t9HeadSyllable(digits)
        // Keypad picks for exactly these digits lead the list.
        val learnedCandidates = learned["@t9:$digits"].orEmpty()
            .asSequence()
            .filter(::isChineseCompositionCandidate)
            .toList()
        return (
            withLocalSyllable(learnedCandidates + candidates, localSyllable)
            )
            .filter { it.isNotBlank() }
            .distinct()
            .take(6)
    }

    // T9 candidates without a composition context.
    @Throws(IOException::class)
    private fun t9Candidates(digits: String): List<String> = candidatesForT9(digits)

    // Splits the digits into display segments, preferring the given spelling and the
    // locked syllables, then known syllables, then single letters.
    private fun t9DisplaySegments(
        digits: String,
        preferred: String?,
        locked: List<String>,
        lockedLengths: List<Int> = emptyList(),
    ): List<T9DisplaySegment> {
        // The preferred label split into syllables; empty when there is none.
        val raw = preferred?.split('\'').orEmpty()
        // Try to spread the preferred spelling over the digits, shortening syllables where needed.
        if (raw.isNotEmpty() && t9Signature(preferred.orEmpty()) != digits) {
            // Tries shortening the preferred syllables so their signatures rebuild the digits
            // exactly.
            val exact = t9DisplaySegmentsMatch(raw, digits, HashSet(), this, lockedLengths, locked, 0, 0)
            if (exact != null) return exact
        }
        val known = ArrayList<T9DisplaySegment>()
        var offset = 0

        // Appends the part of the syllable that fits the next digits and advances the offset.
        fun append(syllable: String): Boolean {
            if (offset == digits.length) return false
            val remaining = digits.substring(offset)
            val signature = t9Signature(syllable)
            val length = minOf(signature.length, remaining.length)
            if (length == 0 || signature.take(length) != remaining.take(length)) return false
            known += T9DisplaySegment(syllable.take(length), length, length == signature.length)
            offset += length
            return true
        }

        // Follow the preferred spelling when it starts with the locked syllables,
        // otherwise the locked syllables alone.
        val headCompleted = raw.take(locked.size) == locked
        // Appending stops at the first syllable that does not fit.
        for (syllable in if (headCompleted) raw else locked) {
            if (!append(syllable)) break
        }
        // Done when the head covered every digit.
        if (offset == digits.length) return known
        // Vowel-bearing table and lexicon syllables with their signatures.
        val syllables = (syllables.keys + lexicon.pinyinSyllables).filter { w -> w.any { it in "aeiouv" } }.distinct().map { it to t9Signature(it) }
        while (offset < digits.length) {
            val rest = digits.substring(offset)
            // The longest syllable whose whole signature starts the rest is tried first, else the
            // shortest whose signature extends it. With rest "94", a syllable whose signature is
            // exactly 94 beats one needing more digits.
            val fallback = syllables.filter { rest.startsWith(it.second) }.maxByOrNull { it.first.length }
                ?: syllables.filter { it.second.startsWith(rest) }.minByOrNull { it.first.length }
            if (fallback != null && append(fallback.first)) {
                continue
            }
            // No syllable fits here: show one letter for the next key.
            val initial = syllables.firstOrNull { it.second.startsWith(rest.take(1)) }?.first ?: ('a'..'z').first { t9Signature(it.toString()) == rest.take(1) }.toString()
            known += T9DisplaySegment(initial.take(1), 1, false)
            offset++
        }
        return known
    }

    /**
     * Depth-first search that gives each preferred syllable a prefix length so the prefixes'
     * signatures spell the digits in order. seen records visited (syllable, offset) pairs. A
     * success returns straight up, so a revisit means an earlier failure and is cut off.
     */
    private fun t9DisplaySegmentsMatch(
        raw: List<String>,
        digits: String,
        seen: HashSet<Pair<Int, Int>>,
        engine: PinyinEngine,
        lockedLengths: List<Int>,
        locked: List<String>,
        rawIndex: Int,
        offset: Int,
    ): List<T9DisplaySegment>? {
        // All syllables placed: success only if every digit is used.
        if (rawIndex == raw.size) return if (offset == digits.length) emptyList() else null
        if (offset >= digits.length || !seen.add(rawIndex to offset)) return null
        val syllable = raw[rawIndex]
        val signature = engine.t9Signature(syllable)
        // The longest allowed prefix is bounded by the signature, the digits left, and the lock's
        // length.
        val maximum = minOf(signature.length, digits.length - offset, lockedLengths.getOrNull(rawIndex) ?: signature.length)
        // A locked syllable must use its locked length; other syllables may shrink to one digit.
        val minimum = if (rawIndex < locked.size) minOf(lockedLengths.getOrNull(rawIndex) ?: maximum, maximum) else 1
        // For ["ni", "hao"] on "6442", "ni" takes 64 and "hao" may take at most 2, and 42 matches.
        // The segments are "ni" complete and "ha" partial.
        for (length in maximum downTo minimum) {
            if (length == 0 || !digits.startsWith(signature.take(length), offset)) continue
            val rest = t9DisplaySegmentsMatch(raw, digits, seen, engine, lockedLengths, locked, rawIndex + 1, offset + length) ?: continue
            return listOf(T9DisplaySegment(syllable.take(length), length, length == signature.length)) + rest
        }
        return null
    }

    private fun lockedHeadT9Matches(
        digits: String,
        locked: List<String>,
        lockedLengths: List<Int> = emptyList(),
    ): List<T9Match> {
        // Without locks there is no head to extend.
        if (locked.isEmpty()) return emptyList()
        val consumed = t9LockLengths(locked, lockedLengths).sum()
        val remaining = digits.drop(consumed)
        val lockedText = locked.joinToString("'")
        // The locks alone, as a tier-1 match covering their digits.
        val lockedPrefix = T9Match(lockedText, lockedText, consumed.coerceAtMost(digits.length), 1)
        if (remaining.isEmpty()) return listOf(lockedPrefix)
        // Then the locks plus each vowel-bearing syllable whose signature fits the remaining
        // digits or extends them, fitting ones first. consumed counts the tail's letters, capped
        // at the digits.
        return listOf(lockedPrefix) + syllables.keys.asSequence().filter {
            it.any { letter -> letter in "aeiouv" } && (remaining.startsWith(t9SyllableDigits(it)) || t9SyllableDigits(it).startsWith(remaining))
        }.sortedByDescending { remaining.startsWith(t9SyllableDigits(it)) }.map { tail ->
            val label = (locked + tail).joinToString("'")
            T9Match(label, label, (consumed + tail.length).coerceAtMost(digits.length), 1)
        }.toList()
    }


    /**
     * Tier 0: the key's signature equals the digits; tier 1: it covers only a leading part; tier
     * 2: a table syllable extends the digits. Keys come from the keypad postings of every leading
     * part of the digits, plus syllables whose signature extends them.
     */
    private fun t9Matches(digits: String, locked: List<String> = emptyList()): List<T9Match> {
        val prefixSignatures = (1..digits.length).asSequence()
            .flatMap { end -> t9Keys(digits.take(end)).asSequence() }
        val completeSignatures = syllables.keys.asSequence()
            .filter { pinyin -> pinyin.any { it in "aeiouv" } && t9Signature(pinyin).startsWith(digits) }
        val candidates = (prefixSignatures + completeSignatures).distinct()
            .mapNotNull { key ->
                val signature = t9Signature(key)
                if (signature.isBlank()) {
                    null
                } else {
                    // The visible label is the canonical reading of the key.
                    val visible = canonicalPinyinLabel(key)
                    when {
                        signature == digits -> T9Match(key, visible, digits.length, 0)
                        digits.startsWith(signature) ->
                            T9Match(key, visible, signature.length, 1)
                        syllables.containsKey(key) && signature.startsWith(digits) ->
                            T9Match(key, visible, digits.length, 2)
                        else -> null
                    }
                }
            }
            .filter { match ->
                val sourceSpellings = match.label.split("'")
                // With locks, the label must start with them.
                sourceSpellings.take(locked.size) == locked
            }
            .sortedWith(
                compareBy<T9Match> { it.tier }
                    .thenBy { abs(t9Signature(it.key).length - digits.length) }
                    .thenBy { t9SourceRank(it.key) }
                    .thenByDescending { it.key.length }
                    .thenBy { t9Signature(it.key).length }
                    .thenByDescending { syllables.containsKey(it.key) }
                    .thenBy { it.key.split("'").size }
            )
            .toList()
        // Every exact match is kept; partial matches are capped at T9_PARTIAL_LIMIT.
        val out = candidates.filter { it.tier == 0 }.toMutableList()
        out.addAll(candidates.filterNot { it.tier == 0 }.take(T9_PARTIAL_LIMIT))
        return out
    }

    // Walks the digits left to right: states[i] holds the syllable paths that spell the first i digits.
    private fun decodedT9Matches(
        digits: String,
        locked: List<String>,
        lockedLengths: List<Int>
    ): List<T9Match> {
        // Only 2 to 48 digits are decoded.
        if (digits.length !in 2..<49) return emptyList()
        data class UnfinishedPath(
            val label: String,
            val syllableCount: Int,
            val missingDigits: Int
        )
        val states = Array(digits.length + 1) { mutableListOf<List<String>>() }
        // Digits taken by the locks; decoding starts there, with the locks as the only path.
        val lockedLength = t9LockLengths(locked, lockedLengths).sum()
        // If the locks need more digits than were typed, they match only when their signature
        // extends the digits.
        if (lockedLength > digits.length) {
            val path = locked.joinToString("'")
            return if (t9Signature(path).startsWith(digits)) listOf(T9Match(path, path, digits.length, 2))
            else emptyList()
        }
        states[lockedLength].add(locked)
        // Signatures grouped by first digit, so each position scans only syllables that can start
        // there.
        val syllableSignatures = (syllables.keys + lexicon.pinyinSyllables)
            .filter { pinyin -> pinyin.any { it in "aeiouv" } }
            .distinct()
            .map { it to t9Signature(it) }
            .filter { it.second.isNotEmpty() }
            .groupBy { it.second.first() }
        // Paths ending in a syllable cut short by the end of input, best 32 by fewest missing
        // digits, then syllables, then label.
        val unstable = TreeSet(
            compareBy<UnfinishedPath> { it.missingDigits }
                .thenBy { it.syllableCount }
                .thenBy { it.label }
        )
        // Dictionary readings completing such a cut syllable, best 32 by source rank, then longer
        // signature, then fewer syllables.
        val stable = TreeSet(
            compareBy<String> { t9SourceRank(it) }
                .thenByDescending { t9Signature(it).length }
                .thenBy { it.split("'").size }
                .thenBy { it }
        )
        // Completed digit strings already looked up.
        val expanded = mutableSetOf<String>()
        for (start in lockedLength until digits.length) {
            if (states[start].isEmpty()) continue
            val remainingDigits = digits.substring(start)
            // At each reachable position, every syllable whose signature starts with the digit
            // there either runs past the end of the input or fits wholly inside it.
            syllableSignatures[digits[start]].orEmpty().forEach { (syllable, signature) ->
                if (signature.length > remainingDigits.length && signature.startsWith(remainingDigits)) {
                    states[start].forEach { path ->
                        unstable += UnfinishedPath(
                            label = (path + syllable).joinToString("'"),
                            syllableCount = path.size + 1,
                            missingDigits = signature.length - remainingDigits.length
                        )
                        if (unstable.size > 32) unstable.pollLast()
                    }
                    // Digits completed with the rest of this syllable's signature: for "6442" and
                    // "hao" at position 2, "64426".
                    val canonicalizedDigits = digits + signature.drop(remainingDigits.length)
                    if (expanded.add(canonicalizedDigits)) {
                        t9Keys(canonicalizedDigits).forEach { stored ->
                            val canonical = canonicalPinyinLabel(stored)
                            val spellings = canonical.split("'")
                            if (spellings.take(locked.size) == locked) {
                                // A completed reading counts only if its syllables before the last
                                // take fewer letters than the digits typed, and it has at least
                                // two syllables.
                                val coveredDigits = spellings.dropLast(1).sumOf { it.length }
                                if (coveredDigits < digits.length && spellings.size > 1) {
                                    stable += canonical
                                    if (stable.size > 32) stable.pollLast()
                                }
                            }
                        }
                    }
                } else if (digits.startsWith(signature, start)) {
                    val next = start + signature.length
                    states[start].forEach { path ->
                        val spellings = path + syllable
                        if (spellings !in states[next]) states[next].add(spellings)
                    }
                    if (states[next].size > 1) {
                        // Paths with fewer syllables first; only 32 are kept per position.
                        states[next].sortWith(compareBy { it.size })
                    }
                    while (states[next].size > 32) states[next].removeAt(states[next].lastIndex)
                }
            }
        }
        // Complete paths of two or more syllables, fewest first, at most 64, as tier 0.
        val strict = states.last()
            .filter { it.size > 1 }
            .sortedBy { it.size }
            .take(64)
            .map { path ->
                val label = path.joinToString("'")
                T9Match(label, label, digits.length, 0)
            }
        val unstableMatches = unstable.map { T9Match(it.label, it.label, digits.length, 2) }
        val stableMatches = stable.map { T9Match(it, it, digits.length, 2) }
        // Complete paths first, then dictionary completions, then cut paths.
        val out = strict.toMutableList()
        out.addAll(stableMatches)
        out.addAll(unstableMatches)
        return out
    }

    /**
     * Returns the engine's cached static dictionary; otherwise one built by another engine from
     * this same lexicon object; otherwise a newly built one. The shared list stays locked during
     * the build, so concurrent engines wait instead of building twice.
     */
    private fun staticDictionary(): StaticDictionary {
        staticDictionaryCache?.let { return it }
        val dictionary = synchronized(sharedDictionaries) {
            // Weak references let unused dictionaries be collected; cleared references are pruned
            // here.
            sharedDictionaries.removeAll { it.get() == null }
            sharedDictionaries.asSequence()
                .mapNotNull { it.get() }
                .firstOrNull { it.snapshot === lexicon }
                ?: run {
                    // Weights that fail to parse, are infinite, or are negative become 0.0.
                    val rawWeights = buildMap<String, Double> {
                        lexicon.phraseWeights.forEach { (key, value) ->
                            put(key, value.toDoubleOrNull()?.takeIf { it.isFinite() && it >= 0.0 } ?: 0.0)
                        }
                    }
                    // Key order becomes posting order: bundled keys first, then heavier, shorter,
                    // and alphabetical.
                    val keys = (bundledPhrases.keys + lexicon.everydayPinyinPhrases.keys + lexicon.phraseLexicon.keys)
                        .distinct()
                        .sortedWith(
                            compareBy<String> { key: String ->
                                if (key in bundledPhrases) 0 else 1
                            }
                                .thenByDescending { rawWeights[it] ?: 0.0 }
                                .thenBy { it.length }
                                .thenBy { it }
                        )
                    // Labels are computed directly, bypassing canonicalPinyinLabel's memo.
                    val visibleLabels = keys.associateWith(::computeCanonicalPinyinLabel)
                    StaticDictionary(
                        lexicon,
                        keys.size,
                        buildLookupIndex(keys, visibleLabels),
                        visibleLabels,
                        rawWeights
                    ).also {
                        sharedDictionaries += WeakReference(it)
                        // Only the two most recent dictionaries stay listed.
                        while (sharedDictionaries.size > 2) sharedDictionaries.removeAt(0)
                    }
                }
        }
        staticDictionaryCache = dictionary
        return dictionary
    }

    private fun overlayIndex(): LookupIndex {
        overlayIndexCache?.let { return it }
        val keys = (learned.keys + remotePhrases.keys)
            .filterNot { it.startsWith("@t9:") }
            .distinct()
            .sortedWith(
                compareBy<String> { t9SourceRank(it) }
                    .thenByDescending { t9Signature(it).length }
                    .thenBy { it.length }
                    .thenBy { it }
            )
        return buildLookupIndex(keys, keys.associateWith(::canonicalPinyinLabel)).also {
            overlayIndexCache = it
        }
    }

    /**
     * Keys whose letters, apostrophes removed, equal value; overlay keys first.
     */
    private fun compactKeys(value: String): List<String> =
        mergeIndexedKeys(
            overlayIndex().let { it.words(it.compact[value]) },
            staticDictionary().index.let { it.words(it.compact[value]) }
        )

    /**
     * Keys whose syllable initials spell value; overlay keys first.
     */
    private fun initialsKeys(value: String): List<String> =
        mergeIndexedKeys(
            overlayIndex().let { it.words(it.initials[value]) },
            staticDictionary().index.let { it.words(it.initials[value]) }
        )

    /**
     * Keys and vowel-bearing syllables whose keypad signature equals value.
     */
    private fun t9Keys(value: String): List<String> =
        mergeIndexedKeys(
            overlayIndex().let { it.words(it.t9[value]) },
            staticDictionary().index.let { it.words(it.t9[value]) }
        )

    private data class PinyinContinuationState(
        val incarnationId: Long,
        val requestId: Long,
        val input: String,
        val dictionary: StaticDictionary,
        val results: List<String>,
        val approximate: Boolean
    )

    /**
     * The distinct copy is skipped when either side is empty.
     */
    private fun mergeIndexedKeys(overlay: List<String>, base: List<String>): List<String> = when {
        overlay.isEmpty() -> base
        base.isEmpty() -> overlay
        else -> (overlay + base).distinct()
    }

    private fun buildLookupIndex(keys: List<String>, labels: Map<String, String>): LookupIndex {
        // Phrase keys come first; the remaining entries are bare syllables.
        val allKeys = (keys + syllables.keys).distinct().toTypedArray()
        val compact = HashMap<String, IntPostingBuilder>()
        val initials = HashMap<String, IntPostingBuilder>()
        val t9 = HashMap<String, IntPostingBuilder>()
        val shortPrefixes = HashMap<String, IntPostingBuilder>()
        // Postings hold positions in allKeys, added in ascending order.
        allKeys.forEachIndexed { index, key ->
            val isPhraseKey = index < keys.size
            // Bare syllables are only T9-indexed when they contain a vowel.
            if (isPhraseKey || key.any { it in "aeiouv" }) {
                // Every phrase key is indexed by signature; bare syllables only when they contain
                // a vowel.
                t9.getOrPut(t9Signature(key)) { IntPostingBuilder() }.add(index)
            }
            if (isPhraseKey) {
                val compactKey = key.replace("'", "")
                compact.getOrPut(compactKey) { IntPostingBuilder() }.add(index)
                // First letter of each syllable in the key's label: "zhong'guo" gives "zg".
                val initialsKey = labels.getValue(key).split("'").joinToString("") { it.take(1) }
                initials.getOrPut(initialsKey) { IntPostingBuilder() }.add(index)
                // Each prefix of 1 to 4 letters gets a posting so short prefix searches skip the
                // binary search.
                for (length in 1..minOf(4, compactKey.length)) {
                    shortPrefixes.getOrPut(compactKey.take(length)) { IntPostingBuilder(32) }.add(index)
                }
            }
        }
        // The reading matcher covers only keys whose label splits entirely into vowel-bearing
        // syllables.
        val readings = allKeys
            .map { key -> key to (labels[key] ?: canonicalPinyinLabel(key)) }
            .filter { (_, label) -> label.split("'").all { isCombinableSyllable(it) } }
        val matcher = PinyinReadingMatcher(readings)
        // Distinct key and syllable lengths, longest first; decodeCandidates uses them as span
        // lengths.
        val t9Lengths = (compact.keys.map { it.length } + syllables.keys.map { it.length })
            .distinct()
            .sortedDescending()
        return LookupIndex(
            allKeys,
            compact.mapValues { it.value.build() },
            initials.mapValues { it.value.build() },
            matcher,
            t9.mapValues { it.value.build() },
            t9Lengths,
            compact.keys.sorted(),
            shortPrefixes.mapValues { it.value.build() }
        )
    }

    /**
     * Keys whose letters start with prefix, an exact match included, at most 32. Learned and
     * remote keys come first, then heavier weights.
     */
    private fun prefixPhraseKeys(prefix: String): Sequence<String> {
        fun matches(value: String, index: LookupIndex): Sequence<String> {
            // Up to 4 letters, the precomputed postings answer directly.
            if (value.length <= 4) return index.words(index.shortPrefixes[value]).asSequence()
            val sortedCompact = index.sortedCompact
            // Longer prefixes use a binary search for the first compact key not below the prefix,
            // then scan while keys still start with it.
            val found = sortedCompact.binarySearch(value)
            val start = if (found < 0) -found - 1 else found
            return sortedCompact.subList(start, sortedCompact.size).asSequence()
                .takeWhile { it.startsWith(value) }
                .flatMap { index.words(index.compact[it]).asSequence() }
        }
        return (matches(prefix, overlayIndex()) + matches(prefix, staticDictionary().index))
            .distinct()
            .sortedWith(
                compareBy<String> { t9SourceRank(it) }
                    .thenByDescending { phraseWeight(it) }
                    .thenBy { it.length }
                    .thenBy { it }
            )
            .take(32)
    }

    /**
     * Keys one edit away. n letters make n deletions, 26n substitutions, n-1 transpositions and
     * 26(n+1) insertions, so 5 letters mean 295 lookups. Substituting a letter with itself
     * includes the input's own keys, which callers filter out.
     */
    private fun nearbyPhraseKeys(input: String): List<String> {
        val keys = LinkedHashSet<String>()
        fun add(candidate: String) {
            keys.addAll(compactKeys(candidate))
        }
        for (index in input.indices) {
            // Deletion.
            add(input.removeRange(index, index + 1))
            // Substitution.
            for (letter in 'a'..'z') {
                add(input.substring(0, index) + letter + input.substring(index + 1))
            }
            // Transposition with the following character.
            if (index + 1 < input.length) {
                add(input.substring(0, index) + input[index + 1] + input[index] + input.substring(index + 2))
            }
        }
        // Insertion.
        for (index in 0..input.length) {
            for (letter in 'a'..'z') {
                add(input.substring(0, index) + letter + input.substring(index))
            }
        }
        return keys.toList()
    }

    /**
     * With apostrophes the canonical label is looked up; without, the input and every key with its
     * letters.
     */
    private fun inputCandidates(input: String): List<String> =
        if ('\'' in input) {
            directCandidatesForLabel(canonicalPinyinLabel(input))
        } else {
            directCandidatesForKeys((listOf(input) + compactKeys(input)).distinct())
        }

    /**
     * Parsed static weight; otherwise 500 for bundled or everyday phrases, else 0.
     */
    internal fun phraseWeight(label: String): Double =
        staticDictionary().weights[label]
            ?: if (bundledPhrases.containsKey(label) ||
                lexicon.everydayPinyinPhrases.containsKey(label) ||
                lexicon.everydayPinyinPhrases.containsKey(label.replace("'", ""))
            ) 500.0 else 0.0

    /**
     * Tails following prefix in learned, remote and static phrases, overlay first, at most 12.
     */
    private fun exactPhraseContinuations(prefix: String): List<String> {
        val continuations = continuationCache ?: buildContinuationIndex(
            (learned.keys + remotePhrases.keys).asSequence()
                .filterNot { it.startsWith("@t9:") }
                .sortedWith(
                    compareBy<String> { t9SourceRank(it) }
                        .thenByDescending { phraseWeight(it) }
                        .thenBy { it.length }
                        .thenBy { it }
                )
                .flatMap { key ->
                    ((learned[key] ?: emptyList()) + (remotePhrases[key] ?: emptyList())).asSequence()
                }
        ).also { continuationCache = it }
        val staticContinuations = staticDictionary().continuations()
        return ((continuations[prefix] ?: emptyList()) + (staticContinuations[prefix] ?: emptyList()))
            .distinct()
            .take(12)
    }

    /**
     * Sort rank by source: learned 0, remote 1, bundled 2, anything else 3.
     */
    internal fun t9SourceRank(key: String): Int = when {
        learned.containsKey(key) -> 0
        remotePhrases.containsKey(key) -> 1
        bundledPhrases.containsKey(key) -> 2
        else -> 3
    }

    private fun t9ExactSyllable(digits: String): String? =
        syllables.entries.firstOrNull { t9Signature(it.key) == digits }?.value

    private fun t9HeadSyllable(digits: String): String? =
        syllables.entries.firstOrNull { entry ->
            val signature = t9Signature(entry.key)
            // Only signatures of at least two digits count.
            signature.length >= 2 && digits.startsWith(signature)
        }?.value

    private fun directCandidates(key: String): List<String> = directCandidatesForKeys(listOf(key))

    /**
     * Source order: learned, remote, bundled, everyday, phrase lexicon, syllable text, homophones,
     * with all keys of one source before the next. Duplicates stay for callers to remove.
     */
    private fun directCandidatesForKeys(keys: List<String>): List<String> =
        (keys.flatMap { learned[it] ?: emptyList() } +
            keys.flatMap { remotePhrases[it] ?: emptyList() } +
            keys.flatMap { bundledPhrases[it] ?: emptyList() } +
            keys.flatMap { lexicon.everydayPinyinPhrases[it] ?: emptyList() } +
            keys.flatMap { lexicon.phraseLexicon[it] ?: emptyList() } +
            keys.mapNotNull { syllables[it] } +
            keys.flatMap { commonHomophones[it] ?: emptyList() })
            .filter { isChineseCompositionCandidate(it) }

    private val commonHomophones: Map<String, List<String>>
        get() = lexicon.commonHomophones

    /**
     * Phone keypad mapping; characters outside a to z, such as apostrophes, are dropped: "ni'hao"
     * gives "64426".
     */
    internal fun t9Signature(pinyin: String): String =
        pinyin.mapNotNull { char ->
            when (char.lowercaseChar()) {
                in "abc" -> '2'
                in "def" -> '3'
                in "ghi" -> '4'
                in "jkl" -> '5'
                in "mno" -> '6'
                in "pqrs" -> '7'
                in "tuv" -> '8'
                in "wxyz" -> '9'
                else -> null
            }
        }.joinToString("")

    /**
     * Remote keys feed the overlay and the continuation index, so both are reset, and composed
     * texts are cleared too.
     */
    fun replaceRemotePhrases(phrases: Map<String, List<String>>) {
        remotePhrases = phrases
        overlayIndexCache = null
        continuationCache = null
        combinationCache.clear()
    }
    // Records user choices, phrase associations and online suggestions and saves them, restores
    // learned data, and gathers and scores association candidates.

    fun recordChoice(pinyin: String, choice: String) {
        // Invalid reading or choice text is ignored, as is a choice without Han.
        if (!PersonalLexiconMemory.validText(pinyin) || !PersonalLexiconMemory.validText(choice)) return
        val normalizedPinyin = normalizePinyin(pinyin)
        // Letter input keeps letters and apostrophes; otherwise the digits are stored as a T9 key.
        val q = if (normalizedPinyin.any { it in 'a'..'z' }) {
            normalizedPinyin.filter { it in 'a'..'z' || it == '\'' }
        } else {
            // With no digits, the ifBlank return leaves recordChoice entirely.
            normalizedPinyin.filter { it in '2'..'9' }.ifBlank { return }.let { "@t9:$it" }
        }
        if (!PersonalLexiconMemory.validText(q) || !choice.containsHan()) return
        choiceMemory.recordAll(buildList {
            // For letter input the keypad digits are also mapped to the canonical label, so a pick
            // for "nihao" records "zh:g:64426" with its reading.
            add("zh:p:$q" to choice)
            val signature = if (normalizedPinyin.any { it in 'a'..'z' }) t9Signature(q) else null
            if (signature != null) add("zh:g:$signature" to canonicalPinyinLabel(q))
        })
        // The new pick joins earlier picks for this key, ranked by the statistics just updated,
        // keeping at most 8.
        val ranked = choiceMemory.rank("zh:p:$q", listOf(choice) + learned[q].orEmpty()).take(8)
        // Removing q before re-adding it puts q last, so takeLast(MAX_LEARNED_KEYS) keeps the 512 most recently
        // chosen keys and drops the oldest.
        learned = (learned - q + (q to ranked)).entries.toList().takeLast(MAX_LEARNED_KEYS).associate { it.key to it.value }
        // The overlay and continuation indexes depend on learned keys and values, so both are
        // rebuilt on next use.
        overlayIndexCache = null
        continuationCache = null
        saveLearned()
        combinationCache.clear()
    }

    fun recordAssociation(context: String, choice: String) {
        // Context reduced to its last 48 code points without whitespace or control characters.
        val key = associationKey(context)
        val text = choice.trim()
        // Choices longer than 18 chars are ignored, as are those with neither Han nor emoji or
        // symbol.
        if (!PersonalLexiconMemory.validText(key) || !PersonalLexiconMemory.validText(text) || text.length > 18) return
        if (!text.containsHan() && !isEmojiOrSymbol(text)) return
        // Also records under the contiguous Han suffixes of 8, 4 and 2 characters when they have
        // at least two code points.
        val keys = (listOf(key) + listOf(8, 4, 2).map { contiguousHanSuffix(context, it) }.filter { it.codePointCount(0, it.length) >= 2 }).distinct()
        choiceMemory.recordAll(keys.map { "zh:c:$it" to text })
        learnedAssociations = learnedAssociations.toMutableMap().also { map ->
            keys.forEach { scopedKey ->
                val ranked = choiceMemory.rank("zh:c:$scopedKey", listOf(text) + map[scopedKey].orEmpty()).take(6)
                // Re-inserting moves the key to the newest position before trimming.
                map.remove(scopedKey)
                map[scopedKey] = ranked
            }
        }.entries.toList().takeLast(MAX_LEARNED_ASSOCIATIONS).associate { it.key to it.value }
        saveLearnedAssociations()
        // Combined texts are cleared because associations reach the composition scorer.
        combinationCache.clear()
    }

    /**
     * Records the (context, word) pairs derived from a sent sentence as recordAssociation does;
     * nothing is saved when none are found.
     */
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
        }.entries.toList().takeLast(MAX_LEARNED_ASSOCIATIONS).associate { it.key to it.value }
        saveLearnedAssociations()
        combinationCache.clear()
    }

    /**
     * Keeps up to 6 distinct valid suggestions under the trimmed key, replacing earlier ones.
     */
    fun cacheOnline(prefix: String, values: List<String>) {
        val key = associationKey(prefix)
        val texts = values.filter { PersonalLexiconMemory.validText(it) }.distinct().take(6)
        if (!PersonalLexiconMemory.validText(key) || texts.isEmpty()) return
        // Removing the key before re-adding puts it last, so takeLast keeps the 64 newest keys.
        onlineCache = (onlineCache - key + (key to texts)).entries.toList().takeLast(MAX_ONLINE_CACHE).associate { it.key to it.value }
        saveOnlineCache()
    }

    fun clearOnlineCache() {
        onlineCache = emptyMap()
        saveOnlineCache()
    }

    /**
     * Merges a restored map with the statistics stored under scopePrefix. Keys come from both,
     * each value list is ranked by the statistics, and empty lists are dropped.
     */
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

    /**
     * "lü" and "lu:" both become "lv".
     */
    private fun normalizePinyin(raw: String): String = raw.lowercase(Locale.ROOT)
        .replace("u:", "v")
        .replace('ü', 'v')

    /**
     * Tone-marked letters are not in a to z and are dropped: "Nǐ Hǎo" gives "nho".
     */
    private fun normalizedLookupInput(raw: String): String =
        normalizePinyin(raw).filterTo(StringBuilder()) { it in 'a'..'z' || it == '\'' }.toString()

    fun associations(committed: String): List<String> = scoredAssociations(committed).map { it.text }

    /**
     * Without usable context, the lexicon defaults are scored by rank.
     */
    internal fun scoredAssociations(committed: String): List<ScoredText> {
        val key = associationKey(committed)
        if (key.isBlank()) return scoreAssociationTexts(
            lexicon.defaults,
            emptyMap(),
            lexicon.defaults
        )
        val shortContext = associationHanTail(committed)
        // Hits over every suffix of the key, plus a second pass over the Han tail when it differs
        // from the key.
        val evidence = contextualEvidence(key, shortContext.ifEmpty { committed }, true, null, true)
        val longEvidence = if (shortContext.length > 0 && shortContext != key) {
            contextualEvidence(shortContext, shortContext, true, null, true)
        } else null
        val combinedEvidence = evidence.hits + longEvidence?.hits.orEmpty()
        // Punctuation is appended only after a Han character.
        val punctuation = if (isHanCharacter(key.codePointBefore(key.length))) {
            lexicon.punctuationDefaults.filter(::isPunctuationSuggestion)
        } else {
            emptyList()
        }
        val primary = rankMixedSuggestions(
            (if (combinedEvidence.isEmpty()) lexicon.defaults else blendAssociationHits(combinedEvidence)) + punctuation
        )
        return scoreAssociationTexts(
            primary,
            associationScoreByText(combinedEvidence),
            lexicon.defaults
        )
    }

    private fun scoreAssociationTexts(
        texts: List<String>,
        scores: Map<String, Int>,
        defaults: List<String>
    ): List<ScoredText> {
        // Score precedence: evidence score, then 40 for emoji or symbols, then a default's rank
        // score, then the text's own position.
        val defaultScores = defaults.withIndex().associate { it.value to recommendationScoreForRank(it.index) }
        return texts.mapIndexed { index, text ->
            val score = scores[text] ?: when {
                isEmojiOrSymbol(text) -> 40
                else -> defaultScores[text] ?: recommendationScoreForRank(index)
            }
            ScoredText(text, score)
        }
    }
    // Contextual evidence gathering, decoding of pinyin strings into syllables, candidate
    // generation and ranking, fuzzy pinyin matching and edit-distance checks.

    private data class DecodePath(
        val text: String,
        val syllables: Int
    )

    /**
     * Walks the key's suffixes from the whole key down to its last code point, "ABC", "BC", "C",
     * collecting personal, online, dictionary, model and phrase suggestions for each. Without
     * collectHits it returns one flat list in that order, longest context first. With collectHits
     * it returns hits tagged by source, context length and rank.
     */
    private fun contextualEvidence(
        key: String,
        context: String,
        allowOnlineFallback: Boolean,
        requiredFirstCandidates: Set<String>? = null,
        collectHits: Boolean = false
    ): ContextEvidence {
        /**
         * Han tail of up to 8 characters; the model is asked only about its suffixes.
         */
        val hanContext = contiguousHanSuffix(context, 8)
        val doubleContext = compositionContext(context)
        val hits = if (collectHits) ArrayList<AssociationHit>() else null
        val seen = if (collectHits) hashSetOf<String>() else null
        var firstStrong: List<String>? = null
        var firstStrongLength = -1
        val basic = ArrayList<String>()
        var offset = 0
        while (offset < key.length) {
            val suffix = key.substring(offset)
            val suffixLength = suffix.codePointCount(0, suffix.length)
            // An all-Han suffix uses personal associations only when the composition context ends
            // with it.
            val personal = if (suffix.isEntirelyHan() && !doubleContext.endsWith(suffix)) {
                emptyList()
            } else {
                learnedAssociations[suffix] ?: emptyList()
            }
            // Once enough words are seen, other context lengths stop querying external sources
            val stopExternal = hits != null && firstStrongLength >= 0 &&
                seen!!.size >= CONTEXTUAL_MATCH_TARGET && suffixLength != firstStrongLength
            // Online suggestions are used only when allowed and while external sources are still
            // queried.
            val online = if (stopExternal || !allowOnlineFallback) emptyList() else onlineCache[suffix] ?: emptyList()
            val dictionary = if (stopExternal) emptyList() else next[suffix] ?: emptyList()
            val model = if (stopExternal || suffix.length > hanContext.length || !hanContext.endsWith(suffix)) {
                emptyList()
            } else contextModel.exactSuggestions(suffix)
            val phrase = if (stopExternal) emptyList() else exactPhraseContinuations(suffix)
            // confirmed is set once: the personal words in the required set at the first suffix
            // where any source offers one of them.
            if (hits == null) {
                if (requiredFirstCandidates != null && firstStrong == null &&
                    (personal + online + dictionary + model + phrase).any(requiredFirstCandidates::contains)
                ) {
                    firstStrong = personal.filter(requiredFirstCandidates::contains)
                }
                basic.addAll(personal)
                basic.addAll(online)
                basic.addAll(dictionary)
                basic.addAll(model)
                basic.addAll(phrase)
            } else {
                val beforeHits = hits.size
                val strong = recordContextualEvidence(
                    hits,
                    suffixLength,
                    seen,
                    AssociationSource.PERSONAL,
                    personal
                ) or recordContextualEvidence(hits, suffixLength, seen, AssociationSource.ONLINE, online) or
                    recordContextualEvidence(hits, suffixLength, seen, AssociationSource.DICTIONARY, dictionary) or
                    recordContextualEvidence(hits, suffixLength, seen, AssociationSource.MODEL, model) or
                    recordContextualEvidence(hits, suffixLength, seen, AssociationSource.PHRASE, phrase)
                // The first context length with a non-personal hit becomes the strong length, and
                // its non-personal words fill seen.
                if (strong && firstStrongLength < 0) firstStrongLength = suffixLength
                if (suffixLength == firstStrongLength) {
                    for (index in beforeHits until hits.size) {
                        val hit = hits[index]
                        if (hit.source != AssociationSource.PERSONAL) seen!!.add(hit.text.trim())
                    }
                }
            }
            // Advances by code point so surrogate pairs stay whole.
            offset += Character.charCount(key.codePointAt(offset))
        }
        return ContextEvidence(basic, firstStrong ?: emptyList(), hits ?: emptyList())
    }

    private fun recordContextualEvidence(
        hits: ArrayList<AssociationHit>,
        contextLength: Int,
        seen: HashSet<String>?,
        source: AssociationSource,
        words: List<String>
    ): Boolean {
        // Returns true when a non-personal source gave a non-blank word; personal words only go
        // into seen.
        var externalStrongEvidence = false
        words.forEachIndexed { rank, word ->
            if (word.isBlank()) return@forEachIndexed
            // Rank is the word's index in its source, so skipped blanks still use a slot.
            hits.add(AssociationHit(word, contextLength, source, rank))
            if (source == AssociationSource.PERSONAL) {
                seen?.add(word.trim())
            } else {
                externalStrongEvidence = true
            }
        }
        return externalStrongEvidence
    }

    private fun associationKey(context: String): String {
        val clean = context.filterNot { it.isISOControl() || it.isWhitespace() }
        val takeChars = 48
        // For 50 code points the first 2 are dropped.
        val drop = (clean.codePointCount(0, clean.length) - takeChars).coerceAtLeast(0)
        return clean.substring(clean.offsetByCodePoints(0, drop))
    }

    /**
     * Reads the input as the fewest syllables, preferring the longer text on ties, and
     * concatenates their texts; null without a full cover.
     */
    private fun decode(input: String): String? {
        val paths = arrayOfNulls<DecodePath>(input.length + 1)
        paths[0] = DecodePath("", 0)
        // Vowel-bearing syllables, longest first, so on full ties the path through the longer
        // syllable is kept.
        val sortedKeys = syllables.keys
            .filter { key -> key.any { it in "aeiouv" } }
            .sortedByDescending { it.length }
        for (position in input.indices) {
            val current = paths[position] ?: continue
            for (key in sortedKeys) {
                if (!input.startsWith(key, startIndex = position)) continue
                val nextPosition = position + key.length
                val candidate = DecodePath(
                    text = current.text + syllables.getValue(key),
                    syllables = current.syllables + 1
                )
                val best = paths[nextPosition]
                // Prefer fewer syllables, then the longer decoded text
                val take = best == null ||
                    candidate.syllables < best.syllables ||
                    (candidate.syllables == best.syllables && candidate.text.length > best.text.length)
                if (take) paths[nextPosition] = candidate
            }
        }
        // An empty decoded text becomes null.
        return paths[input.length]?.text?.takeIf { it.isNotEmpty() }
    }

    /**
     * Lattice over the input: lattices[i] holds up to 64 scored texts covering the first i
     * letters. Spans are cut at every compact key length of both indexes and kept when they are a
     * dictionary key or a vowel-bearing syllable.
     */
    private fun decodeCandidates(input: String, context: String): List<String> {
        if (input.isBlank()) return emptyList()
        val scoreTransition = compositionScorer(context)
        val maxKeyLength = (
            staticDictionary().index.compactLengths + overlayIndex().compactLengths
            ).distinct().sortedDescending()
        val maxPaths = 64
        val maxTopPaths = 64
        val maxTransitions = 64
        val lattices = Array<List<ScoredText>>(input.length + 1) { emptyList() }
        lattices[0] = listOf(ScoredText("", 0))
        for (position in input.indices) {
            val current = lattices[position]
            if (current.isEmpty()) continue
            for (length in maxKeyLength) {
                if (length == 0 || position + length > input.length) continue
                val key = input.substring(position, position + length)
                val compactDictionaryKeys = compactKeys(key)
                // A span that is neither a dictionary key nor a syllable is skipped.
                if (compactDictionaryKeys.isEmpty() && !isCombinableSyllable(key)) continue
                val segments = segmentKnownSyllables(key)
                val span = segments?.size
                // Dictionary words must have as many characters as their key has syllables.
                val direct = compactDictionaryKeys
                    .flatMap { compactKey ->
                        val labelSpan = canonicalPinyinLabel(compactKey).split("'").size
                        directCandidates(compactKey)
                            .filter { candidate -> fitsSyllableSpan(candidate, labelSpan) }
                    }
                // A bare syllable adds its table text and homophones, checked against its syllable
                // count when the span splits.
                val fallback = (if (isCombinableSyllable(key)) {
                    listOfNotNull(syllables[key]) + (commonHomophones[key] ?: emptyList())
                } else emptyList())
                    .filter { candidate -> span == null || fitsSyllableSpan(candidate, span) }
                val words = (direct + fallback).distinct().take(maxTransitions)
                // Dictionary-key spans earn squared length times 300, bare syllables times 100:
                // "nihao" as a key earns 7500, while "ni" and "hao" as bare syllables earn 400 +
                // 900.
                val base = key.length * key.length * if (compactDictionaryKeys.isNotEmpty()) 300 else 100
                val top = StableTextTopK(maxTopPaths)
                // Paths already ending there are offered again so the best 64 survive across span
                // lengths.
                for (path in lattices[position + length]) top.offer(path.text, path.score)
                words.forEachIndexed { rank, word ->
                    if (word.isBlank()) return@forEachIndexed
                    for (path in current) {
                        top.offer(
                            path.text + word,
                            path.score + base - rank + scoreTransition(path.text, word)
                        )
                    }
                }
                lattices[position + length] = top.toList()
            }
            // The next position is deduplicated, sorted and cut before the next loop pass reads
            // it.
            lattices[position + 1] = lattices[position + 1].distinctBy { it.text }
                .sortedWith(compareByDescending<ScoredText> { it.score }.thenByDescending { it.text.length })
                .take(maxPaths)
        }
        return lattices[input.length]
            .sortedWith(compareByDescending<ScoredText> { it.score }.thenByDescending { it.text.length })
            .map { it.text }
            .distinct()
            .take(6)
    }

    /**
     * Each replacement is applied alone to the original input, all occurrences at once, and the
     * first variant that decodes wins; "zongguo" is tried as "zhongguo".
     */
    private fun decodeFuzzy(input: String): String? {
        val replacements = listOf(
            "zh" to "z", "ch" to "c", "sh" to "s", "ang" to "an", "eng" to "en",
            "zong" to "zhong", "zhu" to "zu", "cuo" to "chuo", "si" to "shi"
        )
        for ((from, to) in replacements) {
            val variant = input.replace(from, to)
            if (variant != input) decode(variant)?.let { return it }
        }
        return null
    }

    /**
     * True when equal, or one substitution, one adjacent swap, or one insertion or deletion apart:
     * "ab" and "ba", "nihao" and "nhao".
     */
    private fun editDistanceAtMostOne(left: String, right: String): Boolean {
        if (abs(left.length - right.length) > 1) return false
        if (left == right) return true
        if (left.length == right.length) {
            val diff = left.indices.count { left[it] != right[it] }
            if (diff <= 1) return true
            for (index in 0 until left.lastIndex) {
                if (left[index] == right[index + 1] && left[index + 1] == right[index]) {
                    val untouched = left.indices.filter { it != index && it != index + 1 }
                    if (untouched.all { left[it] == right[it] }) return true
                }
            }
            return false
        }
        // Walks both strings allowing one skip in the longer; an unmatched last letter of the
        // longer also passes.
        val (shorter, longer) = if (left.length < right.length) left to right else right to left
        var previous = 0
        var skipped = false
        var offset = 0
        while (offset < shorter.length && previous < longer.length) {
            if (shorter[offset] == longer[previous]) {
                offset += 1
                previous += 1
            } else if (skipped) {
                return false
            } else {
                skipped = true
                previous += 1
            }
        }
        return true
    }

    /**
     * Memo for one lookup call, tied to its composition context.
     */
    private class CompositionQuery(val history: String, val scorer: CompositionTransitionScorer) {
        /**
         * Reading matches keyed by argument identity; kept for the life of the query.
         */
        val readings = HashMap<String, List<PinyinReadingMatcher.Match>>()
        // Weighs each cache entry by an estimate of its memory footprint in bytes.
        val labelValues = EstimatedByteLruCache<String, List<String>>(64 * 1024L) { reading, values ->
            reading.length * 2L + 192L + values.sumOf { it.length * 2L + 48L }
        }
    }
    /**
     * values is the flat suggestion list, confirmed the personal words matching the required set,
     * hits the tagged evidence.
     */
    private data class ContextEvidence(
        val values: List<String>,
        val confirmed: List<String>,
        val hits: List<AssociationHit> = emptyList(),
    )

    /**
     * Postings are positions in readingPool, where phrase keys come before bare syllables.
     */
    internal data class LookupIndex(
        val readingPool: Array<String>,
        val compact: Map<String, IntArray>,
        val initials: Map<String, IntArray>,
        val readings: PinyinReadingMatcher,
        val t9: Map<String, IntArray>,
        val compactLengths: List<Int>,
        val sortedCompact: List<String>,
        val shortPrefixes: Map<String, IntArray>,
    ) {
        /**
         * Compares by reference, so only indexes built from the same backing objects match.
         * compactLengths, sortedCompact and shortPrefixes are not compared.
         */
        fun sharesBackingFrom(other: LookupIndex): Boolean =
            readingPool === other.readingPool &&
                compact === other.compact &&
                initials === other.initials &&
                readings === other.readings &&
                t9 === other.t9

        /**
         * Keys at the posting's positions.
         */
        fun words(posting: IntArray?): List<String> = readingPostingView(readingPool, posting)
    }

    /**
     * snapshot is the lexicon object it was built from, matched by identity; the first phraseCount
     * entries of the pool are phrase keys.
     */
    internal class StaticDictionary(
        val snapshot: PinyinLexicon,
        val phraseCount: Int,
        val index: LookupIndex,
        val labels: Map<String, String>,
        val weights: Map<String, Double>,
    ) {
        /**
         * Volatile so the unlocked read sees a fully built index.
         */
        @Volatile private var continuationIndex: Map<String, List<String>>? = null

        /**
         * A precompiled index from the lexicon for this snapshot wins, then the built one;
         * otherwise it is built under lock from phrase keys only, with each key's values drawn
         * from every lexicon source.
         */
        fun continuations(): Map<String, List<String>> = snapshot.precompiledContinuations?.forSnapshot(snapshot)
            ?: continuationIndex ?: synchronized(this) {
                continuationIndex ?: buildContinuationIndex(
                    index.readingPool.asSequence()
                        .take(phraseCount)
                        .flatMap { reading ->
                            ((snapshot.bundledPhrases[reading].orEmpty() +
                                snapshot.everydayPinyinPhrases[reading].orEmpty() +
                                snapshot.phraseLexicon[reading].orEmpty() +
                                listOfNotNull(snapshot.syllables[reading]) +
                                snapshot.commonHomophones[reading].orEmpty()).asSequence())
                        },
                )
                    .also { continuationIndex = it }
            }

        /**
         * Cleared under the same lock that guards the build.
         */
        fun releaseContinuations() {
            synchronized(this) { continuationIndex = null }
        }
    }

    /**
     * key is the dictionary key, label its canonical reading, and consumed the digits covered. A
     * lower tier sorts first: in t9Matches 0 is exact, 1 a leading part, and 2 an extension.
     */
    internal data class T9Match(
        val key: String,
        val label: String,
        val consumed: Int,
        val tier: Int,
    )
}
