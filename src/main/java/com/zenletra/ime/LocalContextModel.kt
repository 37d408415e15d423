/*
 * Maps short Han context strings to lists of up to eight Han candidates. decode loads the map from
 * size-limited JSON and falls back to an empty model on any error. suggestions looks up each
 * suffix of the string that contiguousHanSuffix returns, longest first, so candidates for longer
 * contexts come first. score turns that order into a weight, and feedbackTransitionId hashes the
 * longest matching ngram together with a candidate.
 */
package com.zenletra.ime

import java.security.MessageDigest
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.int
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.long

class LocalContextModel private constructor(
    private val contexts: Map<String, List<String>>,
    val revision: Long = 0
) {
    fun suggestions(context: String): List<String> {
        val suffix = contiguousHanSuffix(context, 8)
        var offset = 0
        return buildList {
            while (offset < suffix.length) {
                // Steps by code point so a surrogate pair is never split; for suffix ABC the
                // lookups are ABC, then BC, then C.
                addAll(contexts[suffix.substring(offset)].orEmpty()); offset += Character.charCount(suffix.codePointAt(offset))
            }
        }.distinct()
    }

    /**
     * The first suggestion scores 65 and the second 64; a candidate that is not suggested scores
     * 0.
     */
    fun score(context: String, candidate: String): Int = suggestions(context).indexOf(candidate).let { if (it < 0) 0 else 65 - it }

    internal fun exactSuggestions(context: String): List<String> = contexts[context].orEmpty()

    // Hex SHA-256 of the longest matching context suffix and the candidate, or null if none matches.
    internal fun feedbackTransitionId(context: String, candidate: String): String? {
        // The empty model has revision 0, so it never yields an id; the candidate must be 1 to 18
        // BMP CJK ideographs.
        if (revision <= 0 || candidate.length !in 1..18 || !candidate.bmpHan()) return null
        val contiguous = contiguousHanSuffix(context, 8)
        // Single characters are never tried, and the first hit, which is the longest ngram, wins.
        for (length in contiguous.length downTo 2) {
            val ngram = contiguous.takeLast(length)
            if (!ngram.bmpHan() || candidate !in contexts[ngram].orEmpty()) continue
            val digest = MessageDigest.getInstance("SHA-256")
                .digest("zenletra-transition-v1\n$ngram\n$candidate".toByteArray())
            return digest.joinToString("") { "%02x".format(it.toInt() and 0xff) }
        }
        return null
    }

    private fun String.bmpHan() = all { it.code in 0x4E00 until 0xA000 }

    companion object {
        val empty = LocalContextModel(emptyMap())
        fun decode(text: String): LocalContextModel = runCatching {
            // UTF-8 input over 512 KiB is rejected before parsing.
            require(text.encodeToByteArray().size <= 512 * 1024)
            val root = Json.parseToJsonElement(text).jsonObject
            require(root.getValue("version").jsonPrimitive.int == 1)
            val contexts = root.getValue("contexts").jsonObject
            require(contexts.size in 1..8192)
            // A missing revision counts as 1, and any revision must be at least 1 and below 2^53.
            val revision = root["revision"]?.jsonPrimitive?.long ?: 1L
            require(revision in 1..<0x20_0000_0000_0000)
            LocalContextModel(contexts.mapValues { entry ->
                require(
                    entry.key.length in 1..8 &&
                        entry.key.isEntirelyHan()
                )
                entry.value.jsonArray.map { element -> element.jsonPrimitive.content }
                    .also { candidates ->
                        require(
                            candidates.size in 1..8 &&
                                candidates.all { candidate -> candidate.length in 1..18 && candidate.isEntirelyHan() }
                        )
                    }
            }, revision)
        }.getOrDefault(empty)
    }
}
