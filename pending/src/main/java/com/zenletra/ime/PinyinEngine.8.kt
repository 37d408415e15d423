package com.zenletra.ime

import java.lang.ref.WeakReference
import java.util.TreeSet
import kotlin.math.abs

class PinyinEngine {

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
                    val visible = canonicalPinyinLabel(key)
                    // Tier 0 spells the digits exactly, tier 1 spells only a prefix of them, tier
                    // 2 is a known syllable that runs past them.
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
                // The first syllables must equal the locked ones.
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
        // Every exact match is kept; partial matches are capped at t9PartialLimit.
        val out = candidates.filter { it.tier == 0 }.toMutableList()
        out.addAll(candidates.filterNot { it.tier == 0 }.take(t9PartialLimit))
        return out
    }

    companion object {
        // Static dictionaries shared between engines built on the same lexicon; only the two newest are kept.
        private val sharedDictionaries =
            mutableListOf<WeakReference<StaticDictionary>>()

        private const val t9PartialLimit = 32
    }

    // Walks the digits left to right: states[i] holds the syllable paths that spell the first i digits.
    private fun decodedT9Matches(
        digits: String,
        locked: List<String>,
        lockedLengths: List<Int>
    ): List<T9Match> {
        // Only 2 to 48 digits are decoded; shorter or longer input yields no matches.
        if (digits.length !in 2..<49) return emptyList()
        data class UnfinishedPath(
            val label: String,
            val syllableCount: Int,
            val missingDigits: Int
        )
        val states = Array(digits.length + 1) { mutableListOf<List<String>>() }
        val lockedLength = t9LockLengths(locked, lockedLengths).sum()
        // Locked syllables already span more than was typed, so only the locked path itself can
        // match, as tier 2 when its signature extends the digits.
        if (lockedLength > digits.length) {
            val path = locked.joinToString("'")
            return if (t9Signature(path).startsWith(digits)) listOf(T9Match(path, path, digits.length, 2))
            else emptyList()
        }
        // Decoding starts after the locked prefix, seeded with the locked syllables as the one
        // path.
        states[lockedLength].add(locked)
        val syllableSignatures = (syllables.keys + lexicon.pinyinSyllables)
            .filter { pinyin -> pinyin.any { it in "aeiouv" } }
            .distinct()
            .map { it to t9Signature(it) }
            .filter { it.second.isNotEmpty() }
            .groupBy { it.second.first() }
        // Holds at most 32 paths whose last syllable runs past the input, fewest missing digits
        // first; pollLast drops the worst.
        val unstable = TreeSet(
            compareBy<UnfinishedPath> { it.missingDigits }
                .thenBy { it.syllableCount }
                .thenBy { it.label }
        )
        val stable = TreeSet(
            compareBy<String> { t9SourceRank(it) }
                .thenByDescending { t9Signature(it).length }
                .thenBy { it.split("'").size }
                .thenBy { it }
        )
        val expanded = mutableSetOf<String>()
        for (start in lockedLength until digits.length) {
            if (states[start].isEmpty()) continue
            val remainingDigits = digits.substring(start)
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
                    // The input completed with the rest of this syllable's signature; with digits
                    // "94" at start 1 and signature "426", this gives "9426".
                    val canonicalizedDigits = digits + signature.drop(remainingDigits.length)
                    // Each completed digit string is looked up in the index only once.
                    if (expanded.add(canonicalizedDigits)) {
                        t9Keys(canonicalizedDigits).forEach { stored ->
                            val canonical = canonicalPinyinLabel(stored)
                            val spellings = canonical.split("'")
                            if (spellings.take(locked.size) == locked) {
                                val coveredDigits = spellings.dropLast(1).sumOf { it.length }
                                // Keeps multi-syllable keys whose letters before the last syllable
                                // stop short of the typed digits, so the last syllable is still
                                // being typed.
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
                        // A path reached twice through different starts is stored once.
                        if (spellings !in states[next]) states[next].add(spellings)
                    }
                    if (states[next].size > 1) {
                        // Fewer syllables first, so the cap below drops the most fragmented paths.
                        states[next].sortWith(compareBy { it.size })
                    }
                    while (states[next].size > 32) states[next].removeAt(states[next].lastIndex)
                }
            }
        }
        // Paths that spell every digit; a lone syllable is left out, and at most 64 are kept,
        // fewest syllables first.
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
        // Order is full spellings, then indexed keys ending mid-syllable, then decoded unfinished
        // paths.
        val out = strict.toMutableList()
        out.addAll(stableMatches)
        out.addAll(unstableMatches)
        return out
    }

    private fun staticDictionary(): StaticDictionary {
        staticDictionaryCache?.let { return it }
        // Lookup and insert share one lock, so engines on the same lexicon snapshot reuse one
        // dictionary instead of building two.
        val dictionary = synchronized(sharedDictionaries) {
            sharedDictionaries.removeAll { it.get() == null }
            sharedDictionaries.asSequence()
                .mapNotNull { it.get() }
                .firstOrNull { it.snapshot === lexicon }
                ?: run {
                    val rawWeights = buildMap<String, Double> {
                        lexicon.phraseWeights.forEach { (key, value) ->
                            put(key, value.toDoubleOrNull()?.takeIf { it.isFinite() && it >= 0.0 } ?: 0.0)
                        }
                    }
                    // Bundled phrases come first, then higher weight, shorter key, alphabetical;
                    // the index keeps this order.
                    val keys = (getBundledPhrases().keys + lexicon.everydayPinyinPhrases.keys + lexicon.phraseLexicon.keys)
                        .distinct()
                        .sortedWith(
                            compareBy<String> { key: String ->
                                if (key in getBundledPhrases()) 0 else 1
                            }
                                .thenByDescending { rawWeights[it] ?: 0.0 }
                                .thenBy { it.length }
                                .thenBy { it }
                        )
                    val visibleLabels = keys.associateWith(::computeCanonicalPinyinLabel)
                    StaticDictionary(
                        lexicon,
                        keys.size,
                        buildLookupIndex(keys, visibleLabels),
                        visibleLabels,
                        rawWeights
                    ).also {
                        sharedDictionaries += WeakReference(it)
                        // Older entries are only forgotten here; engines still holding them keep
                        // them through staticDictionaryCache.
                        while (sharedDictionaries.size > 2) sharedDictionaries.removeAt(0)
                    }
                }
        }
        staticDictionaryCache = dictionary
        return dictionary
    }

    private fun overlayIndex(): LookupIndex {
        overlayIndexCache?.let { return it }
        // Keys prefixed "@t9:" are never indexed.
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

    private fun compactKeys(value: String): List<String> =
        mergeIndexedKeys(
            overlayIndex().let { it.words(it.compact[value]) },
            staticDictionary().index.let { it.words(it.compact[value]) }
        )

    private fun initialsKeys(value: String): List<String> =
        mergeIndexedKeys(
            overlayIndex().let { it.words(it.initials[value]) },
            staticDictionary().index.let { it.words(it.initials[value]) }
        )

    private fun t9Keys(value: String): List<String> =
        mergeIndexedKeys(
            overlayIndex().let { it.words(it.t9[value]) },
            staticDictionary().index.let { it.words(it.t9[value]) }
        )

}
