/*
 * Remembers which candidate texts a user picked in each scope, counting picks and stamping each
 * with a rising sequence number, and reorders candidate lists so the most picked, then the most
 * recent, come first. State is restored once in the constructor from a list or a JSON string.
 * Every recordAll call rewrites the whole set through a persistence callback, and rank and choices
 * read it. Entries sit in an insertion-ordered map whose order tracks recency, which the per-scope
 * and global limits rely on when evicting. The companion load picks the source, preferring a
 * statistics store and moving preference data into it.
 */
package com.zenletra.ime

import android.content.SharedPreferences
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.buildJsonArray
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.int
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.long
import kotlinx.serialization.json.put

/**
 * Only one of initial and saved is read: a non-null initial list wins, and the string is then
 * ignored.
 */
class CandidatePreferenceMemory(
    saved: String? = null,
    private val persist: (String) -> Unit = {},
    initial: List<CandidateChoiceStatistic>? = null,
    private val persistChoices: ((List<CandidateChoiceStatistic>) -> Unit)? = null,
    private val normalizeLoaded: ((CandidateChoiceStatistic) -> CandidateChoiceStatistic?)? = null
) {
    // Keyed by scope and text; insertion order runs from least to most recently recorded, so the
    // first key is the one evicted.
    private val entries = LinkedHashMap<Pair<String, String>, CandidateChoiceStatistic>()
    // Last sequence number handed out; it starts at the highest restored last, so each new pick
    // gets a later stamp than any restored entry.
    private var sequence = 0L
    // Both caches are derived from entries and are cleared on every recordAll that saves.
    private var scopeCandidates: Map<String, List<String>>? = null
    private val rankedScopeCache = HashMap<String, List<String>>()

    init {
        runCatching {
            if (initial != null) {
                // Only the last MAX_ENTRIES items are kept, and any item that fails to parse
                // throws and empties the whole memory.
                initial.takeLast(MAX_ENTRIES).forEach(::restore)
            } else if (saved != null && saved.length <= 524_288) Json.parseToJsonElement(saved).jsonArray.takeLast(MAX_ENTRIES)
                .forEach { item ->
                    val value = item.jsonObject
                    restore(
                        CandidateChoiceStatistic(
                            scope = value.getValue("scope").jsonPrimitive.content,
                            text = value.getValue("text").jsonPrimitive.content,
                            count = value.getValue("count").jsonPrimitive.int,
                            last = value.getValue("last").jsonPrimitive.long
                        )
                    )
                }
            if (normalizeLoaded != null) {
                // Merged duplicates keep their first insertion slot, so the map is rebuilt in
                // ascending last order to make eviction order match recency again.
                entries.values.sortedBy(CandidateChoiceStatistic::last).also { entries.clear() }.forEach { entries[it.scope to it.text] = it }
            }
        }.onFailure {
            // A partly restored map is dropped, so a malformed source yields an empty memory
            // rather than a half-loaded one.
            entries.clear()
            sequence = 0
        }
    }

    private fun restore(statistic: CandidateChoiceStatistic) {
        // Items with a count outside 1..1000, or with a last stamp that is not positive or is at
        // least 2^62, are skipped.
        if (!valid(statistic.scope, statistic.text) || statistic.count !in 1..1000 || statistic.last !in 1..<(1L shl 62)) return
        // A null from normalizeLoaded keeps the statistic as loaded.
        val normalized = normalizeLoaded?.invoke(statistic) ?: statistic
        if (!valid(normalized.scope, normalized.text)) return
        val key = normalized.scope to normalized.text
        val existing = entries[key]
        // With a normalizer, items that map to the same key are merged: counts 700 and 500 give
        // 1000, and the later stamp is kept. Without one, the later item replaces the earlier.
        entries[key] = if (normalizeLoaded != null && existing != null) normalized.copy(
            count = (existing.count + normalized.count).coerceAtMost(1000),
            last = maxOf(existing.last, normalized.last)
        ) else normalized
        sequence = maxOf(sequence, normalized.last)
    }

    fun record(scope: String, text: String) = recordAll(listOf(scope to text))

    fun recordAll(choices: List<Pair<String, String>>) {
        val valid = choices.filter { (scope, text) -> valid(scope, text) }
        // Nothing is saved when no pair passes validation.
        if (valid.isEmpty()) return
        valid.forEach { (scope, text) -> recordChoice(scope, text) }
        scopeCandidates = null
        rankedScopeCache.clear()
        // The store callback receives the entries directly; otherwise the whole memory is written
        // as a JSON array of objects with scope, text, count and last.
        if (persistChoices != null) persistChoices(entries.values.toList())
        else persist(
            buildJsonArray {
                entries.values.forEach { statistic ->
                    add(
                        buildJsonObject {
                            put("scope", statistic.scope)
                            put("text", statistic.text)
                            put("count", statistic.count)
                            put("last", statistic.last)
                        }
                    )
                }
            }.toString()
        )
    }

    private fun recordChoice(scope: String, text: String) {
        if (scope.startsWith("zh:")) decayChineseScope(scope)
        val key = scope to text
        // Counts saturate at 1000 instead of growing without bound.
        val count = ((entries[key]?.count ?: 0) + 1).coerceAtMost(1000)
        // Removing before reinserting moves the key to the end of the insertion order, marking it
        // most recent.
        entries.remove(key)
        entries[key] = CandidateChoiceStatistic(scope, text, count, ++sequence)
        // Each scope keeps only its most recent entries: 256 for "en:words", 12 for any other scope.
        entries.values.filter { it.scope == scope }.sortedByDescending { it.last }.drop(if (scope == "en:words") 256 else 12)
            .forEach { entries.remove(it.scope to it.text) }
        // The global cap evicts from the front of the map, which holds the least recently recorded
        // entry.
        while (entries.size > MAX_ENTRIES) entries.remove(entries.keys.first())
    }

    // Keeps the twelve most recent entries of the scope and halves their counts until their sum drops below 32.
    private fun decayChineseScope(scope: String) {
        val tokens = entries.values.filter { it.scope == scope }.sortedByDescending { it.last }
        tokens.drop(12).forEach { entries.remove(it.scope to it.text) }
        val active = tokens.take(12)
        // Runs before the new pick is counted. Counts 20 and 15 sum to 35 and halve to 10 and 7,
        // which sum to 17, so the loop stops. Each count stays at least 1 and at most twelve
        // entries remain, so the sum always falls below 32 and the loop ends.
        while (active.sumOf { entries.getValue(it.scope to it.text).count } >= 32) {
            active.forEach { statistic ->
                val key = statistic.scope to statistic.text
                val current = entries.getValue(key)
                entries[key] = current.copy(count = (current.count / 2).coerceAtLeast(1))
            }
        }
    }

    fun rank(scope: String, candidates: List<String>): List<String> = rank(listOf(scope), candidates)

    // Each distinct candidate takes the highest count and the highest stamp over all scopes, which
    // may come from different entries. The sort is stable, so unrecorded candidates (count 0,
    // stamp 0) keep their input order after the recorded ones: with a=2, b=5 and c unseen, the
    // result is b, a, c.
    fun rank(scopes: List<String>, candidates: List<String>): List<String> =
        candidates.distinct().map { text ->
            val matches = scopes.mapNotNull { entries[it to text] }
            RankedChoice(text = text, count = matches.maxOfOrNull(CandidateChoiceStatistic::count) ?: 0, last = matches.maxOfOrNull(CandidateChoiceStatistic::last) ?: 0)
        }.sortedWith(compareByDescending(RankedChoice::count).thenByDescending(RankedChoice::last)).map(RankedChoice::text)

    // Returns a scope's remembered texts in ranked order; the grouping and each ranked list are
    // built lazily and reused until the next recordAll.
    fun choices(scope: String): List<String> = rankedScopeCache[scope] ?: run {
        val grouped = scopeCandidates ?: entries.values.groupBy(CandidateChoiceStatistic::scope) { it.text }.also { scopeCandidates = it }
        // An unknown scope gives an empty list that is not cached.
        val candidates = grouped[scope] ?: return emptyList()
        rank(scope, candidates).also { rankedScopeCache[scope] = it }
    }

    // Maps every scope starting with the prefix, with the prefix removed, to its ranked choices.
    fun choicesWithPrefix(prefix: String): Map<String, List<String>> = entries.values
        .map(CandidateChoiceStatistic::scope).distinct().filter { it.startsWith(prefix) }
        .associate { it.removePrefix(prefix) to choices(it) }

    // Both strings must be non-blank, at most 128 characters long and free of ISO control
    // characters.
    private fun valid(scope: String, text: String) = scope.isNotBlank() && scope.length <= 128 && text.isNotBlank() && text.length <= 128 &&
        scope.none(Char::isISOControl) && text.none(Char::isISOControl)

    private data class RankedChoice(val text: String, val count: Int, val last: Long)

    companion object {
        // Limit on entries across all scopes, applied on restore and after each recorded pick.
        const val MAX_ENTRIES = 1024

        fun load(preferences: SharedPreferences?, key: String, store: CandidateStatisticsStore? = null, normalizeLoaded: ((CandidateChoiceStatistic) -> CandidateChoiceStatistic?)? = null): CandidatePreferenceMemory {
            // A store that fails to load is not used; the string saved in the preferences is read instead.
            val result = runCatching { store?.load(key) }
            // A store whose load threw is not used for saving either, so picks then go only to the
            // preferences.
            val secured = if (result.isSuccess) store else null
            val loaded = result.getOrNull()
            // Once the store holds data and allows it, the preferences copy is deleted.
            if (secured != null && loaded != null && secured.permitsLegacyRemoval(key)) preferences?.edit()?.remove(key)?.apply()
            val memory = CandidatePreferenceMemory(
                saved = if (loaded == null) runCatching { preferences?.getString(key, null) }.getOrNull() else null,
                persist = { value -> preferences?.edit()?.putString(key, value)?.apply() },
                initial = loaded,
                persistChoices = secured?.let { { statistics: List<CandidateChoiceStatistic> -> it.save(key, statistics) } },
                normalizeLoaded = normalizeLoaded
            )
            // A working but empty store is seeded with whatever was restored from the preferences,
            // moving the data into the store.
            if (secured != null && loaded == null) secured.save(key, memory.entries.values.toList())
            return memory
        }
    }
}
