/*
 * Keeps a per-namespace map from a committed key to its word list, with a durable store as the
 * primary copy and SharedPreferences JSON as a fallback and recovery journal. restore loads the
 * store first, then reconciles it with the journal according to the mode flag kept beside it,
 * normalizes the result and writes it back. save writes to the store when restore marked the
 * namespace writable and otherwise falls back to the journal. Call restore for a namespace before
 * save, or save always goes to preferences.
 */
package com.zenletra.ime

import android.content.SharedPreferences
import org.json.JSONArray
import org.json.JSONObject
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive

internal class PersonalLexiconMemory(
    private val preferences: SharedPreferences?,
    private val store: PersonalLexiconStore?,
) {
    /**
     * Filled by restore when a store load succeeds, and cleared per namespace by save whenever it
     * does not write the store.
     */
    private val writableNamespaces = mutableSetOf<String>()

    fun restore(
        namespace: String,
        keyLimit: Int,
        valueLimit: Int,
        recover: (Map<String, List<String>>) -> Map<String, List<String>> = { it },
    ): Map<String, List<String>> {
        val durable = runCatching { store?.load(namespace) }
        // A successful load that returns null still counts, so an empty store can receive the
        // migrated preferences data below.
        if (store != null && durable.isSuccess) writableNamespaces += namespace
        val loadedDurable = durable.getOrNull()
        val recoveryMode = recoveryMode(namespace)
        val recovery = recoveryMode?.let { readRecovery(namespace, keyLimit, valueLimit) }
        // A mode flag whose journal is missing or fails strict parsing means the journal is not
        // used, so only the stored data is returned and nothing is written.
        if (recoveryMode != null && recovery == null) {
            return normalize(loadedDurable.orEmpty(), keyLimit, valueLimit)
        }
        if (loadedDurable != null) {
            if (recoveryMode != null) {
                // Replace takes the journal as is; merge puts journal words ahead of stored ones,
                // e.g. stored {b:[y]} and journal {b:[z,y]} give {b:[z,y]}.
                val merged = when (recoveryMode) {
                    RECOVERY_REPLACE -> requireNotNull(recovery)
                    else -> merge(loadedDurable, requireNotNull(recovery))
                }
                val recovered = normalize(merged, keyLimit, valueLimit)
                // Entries are compared as ordered lists because key order decides which keys
                // survive the limit; the store is rewritten unless nothing changed and the journal
                // can be dropped.
                if (loadedDurable.entries.toList() == recovered.entries.toList() &&
                    removeDurableLegacy(namespace)
                ) {
                    return recovered
                }
                save(namespace, recovered)
                return recovered
            } else {
                // Without a flag, the leftover preferences copy is dropped when the store allows
                // it.
                removeDurableLegacy(namespace)
            }
            return normalize(loadedDurable, keyLimit, valueLimit)
        }
        // With no stored data, the journal or the leniently parsed plain copy seeds the result,
        // and recover runs only outside replace mode.
        val legacy = recovery ?: readLegacy(namespace)
        val stable = when (recoveryMode) {
            RECOVERY_REPLACE -> legacy
            else -> recover(legacy)
        }
        val normalized = normalize(stable, keyLimit, valueLimit)
        // A writable namespace here had a null load, so the migrated data goes to the store;
        // otherwise the preferences copy is rewritten only if normalizing changed it.
        if (namespace in writableNamespaces) {
            save(namespace, normalized)
        } else if (normalized != legacy) {
            writeLegacy(namespace, normalized, recoveryMode)
        }
        return normalized
    }

    fun save(namespace: String, entries: Map<String, List<String>>) {
        if (namespace in writableNamespaces &&
            runCatching { requireNotNull(store).save(namespace, entries) }.isSuccess
        ) {
            // When the store forbids dropping the journal, a flagged journal is kept in step; an
            // empty map is written in replace mode so a later merge cannot bring old words back.
            if (!removeDurableLegacy(namespace)) {
                recoveryMode(namespace)?.let {
                    writeLegacy(namespace, entries, if (entries.isNotEmpty()) it else RECOVERY_REPLACE)
                }
            }
            return
        }
        writableNamespaces -= namespace
        // Flag for the fallback copy: without a store the existing flag is kept; an empty map or
        // an existing replace flag gives replace, and anything else gives merge so a later restore
        // joins it with the stored data.
        val recovery = when {
            store == null -> recoveryMode(namespace)
            entries.isEmpty() || recoveryMode(namespace) == RECOVERY_REPLACE -> RECOVERY_REPLACE
            else -> RECOVERY_MERGE
        }
        writeLegacy(namespace, entries, recovery)
    }

    private fun writeLegacy(namespace: String, entries: Map<String, List<String>>, recovery: String?) {
        val editor = preferences?.edit() ?: return
        val value = JSONObject().apply {
            entries.forEach { (key, values) -> put(key, JSONArray(values)) }
        }
        editor.putString(namespace, value.toString())
        // A null flag leaves any earlier flag in place.
        if (recovery != null) editor.putString(recoveryKey(namespace), recovery)
        editor.apply()
    }

    private fun removeDurableLegacy(namespace: String): Boolean {
        // Any error or a false answer counts as not permitted; true is returned even when there
        // was nothing to delete.
        if (runCatching { store?.permitsLegacyRemoval(namespace) }.getOrNull() != true) return false
        val hasLegacy = preferences?.contains(namespace) == true ||
            preferences?.contains(recoveryKey(namespace)) == true
        if (!hasLegacy) return true
        preferences?.edit()
            ?.remove(namespace)
            ?.remove(recoveryKey(namespace))
            ?.apply()
        return true
    }

    /**
     * Unknown values and read errors, such as a non-string under the key, are treated as no flag.
     */
    private fun recoveryMode(namespace: String): String? = runCatching {
        preferences?.getString(recoveryKey(namespace), null)
            ?.takeIf { it == RECOVERY_MERGE || it == RECOVERY_REPLACE }
    }.getOrNull()

    private fun recoveryKey(namespace: String) = "${namespace}_sqlite_recovery"

    /**
     * Keys only in durable come first, then journal keys in their order; each value list puts the
     * journal's words before the durable ones, without duplicates.
     */
    private fun merge(
        durable: Map<String, List<String>>,
        legacy: Map<String, List<String>>,
    ) = (durable.keys.filterNot(legacy::containsKey) + legacy.keys).associateWith { key ->
        val fallback = legacy[key].orEmpty()
        (fallback + durable[key].orEmpty()).distinct()
    }

    /**
     * Lenient parse: a non-array value becomes an empty list, non-string items are dropped, and
     * oversized or broken JSON yields an empty map.
     */
    private fun readLegacy(namespace: String) = runCatching {
        val stored = preferences?.getString(namespace, null) ?: return@runCatching emptyMap()
        require(stored.length <= 2_097_152)
        val value = JSONObject(stored)
        value.keys().asSequence().associateWith { key ->
            val values = value.optJSONArray(key)
            if (values == null) emptyList() else (0 until values.length()).mapNotNull { values.opt(it) as? String }
        }
    }.getOrDefault(emptyMap())

    /**
     * Strict parse: more keys than keyLimit, a list over valueLimit, invalid text, a duplicate
     * word or a non-string item rejects the whole journal with null, unlike readLegacy.
     */
    private fun readRecovery(
        namespace: String,
        keyLimit: Int,
        valueLimit: Int,
    ): Map<String, List<String>>? = runCatching {
        val stored = preferences?.getString(namespace, null) ?: return@runCatching null
        require(stored.length <= 2_097_152)
        val value = Json.parseToJsonElement(stored) as? JsonObject ?: error("Invalid recovery journal")
        require(value.size <= keyLimit)
        value.entries.associate { (key, values) ->
            require(validText(key))
            require(values is JsonArray && values.size <= valueLimit)
            val words = values.map { word ->
                require(word is JsonPrimitive && word.isString && validText(word.content))
                word.content
            }
            require(words.toSet().size == words.size)
            key to words
        }
    }.getOrNull()

    companion object {
        private const val RECOVERY_MERGE = "merge"
        private const val RECOVERY_REPLACE = "replace"

        // Accepts 1 to 128 UTF-16 units that are not all whitespace and contain no control
        // characters.
        internal fun validText(value: String): Boolean {
            if (value.isBlank() || value.length > 128 || !value.none(Char::isISOControl)) return false
            // Surrogates are only accepted as complete high/low pairs.
            var index = 0
            while (index < value.length) {
                val character = value[index]
                when {
                    character.isHighSurrogate() -> {
                        if (index + 1 == value.length || !value[index + 1].isLowSurrogate()) return false
                        index += 2
                    }
                    character.isLowSurrogate() -> return false
                    else -> index++
                }
            }
            return true
        }

        // Drops invalid keys and words, removes duplicates, keeps the first valueLimit words,
        // drops empty lists and keeps the last keyLimit keys; e.g. keyLimit 2 on keys a, b, c
        // keeps b and c.
        private fun normalize(
            entries: Map<String, List<String>>,
            keyLimit: Int,
            valueLimit: Int,
        ) = entries.asSequence()
            .filter { (committed, _) -> validText(committed) }
            .map { (committed, values) ->
                committed to values.asSequence()
                    .filter(::validText)
                    .distinct()
                    .take(valueLimit)
                    .toList()
            }
            .filter { (_, values) -> values.isNotEmpty() }
            .toList().takeLast(keyLimit).toMap()
    }
}
