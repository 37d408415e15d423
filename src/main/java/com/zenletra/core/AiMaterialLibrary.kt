/*
 * Serves prepared opener and reply lines from a validated JSON catalogue. fromJson checks and
 * indexes the catalogue once, then suggest builds a lookup key from the task, draft and style tone
 * and hands out that key's variants in turn. A mutex guards the shared rotation cursors, so
 * concurrent callers each advance the cycle by one.
 */
package com.zenletra.core

import java.util.Locale
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.int
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive

class AiMaterialLibrary private constructor(
    private val openers: Map<String, List<String>>,
    private val replies: Map<String, Pair<String, Map<String, List<String>>>>,
) {
    // Next variant index per key, so repeated requests cycle through the variants.
    private val rotation = mutableMapOf<String, Int>()
    private val mutex = Mutex()

    suspend fun suggest(request: AiRequest): AiSuggestion? {
        // Only plain requests qualify: materials enabled, with no context and no opener scene; in
        // any other case, and for POLISH, null means the library has no answer.
        if (!request.useMaterials || request.context.isNotBlank() || request.openerScene.isNotBlank()) return null
        val (key, variants) = when (request.task) {
            AiTask.OPENER -> {
                // Openers exist only for neutral tone; the key is the category wire name plus the
                // trimmed but not lowercased draft, matching fromJson's category:purpose keys,
                // e.g. draft " hello " with wireName x looks up "x:hello".
                if (tone(request.style) != "neutral") return null
                val key = "${request.openerCategory.wireName}:${request.draft.trim()}"
                key to (openers[key] ?: return null)
            }
            AiTask.REPLY -> {
                // Replies match the normalized draft against aliases and then pick the list for
                // the style's tone; the rotation key uses the intent id, so all aliases of one
                // intent share one cursor.
                val (intentId, tones) = replies[normalize(request.draft)] ?: return null
                val key = "$intentId:${tone(request.style)}"
                key to (tones[tone(request.style)] ?: return null)
            }
            AiTask.POLISH -> return null
        }
        // With three variants, successive calls return indices 0, 1, 2, 0; fromJson guarantees at
        // least two variants, so the modulo never divides by zero.
        return mutex.withLock {
            val cursor = rotation[key] ?: 0
            rotation[key] = (cursor + 1) % variants.size
            AiSuggestion(variants[cursor], "library")
        }
    }

    companion object {
        /**
         * Trims, lowercases with Locale.ROOT and strips trailing ASCII and full-width punctuation,
         * so "Hi?" and "hi？" give the same key for both aliases and drafts.
         */
        private fun normalize(value: String) =
            value.trim().lowercase(Locale.ROOT).trimEnd('。', '！', '!', '？', '?', '~', '～')

        /**
         * Collapses styles into tone names that must match the keys under each reply's "tones"
         * object; unlisted styles fall to neutral.
         */
        private fun tone(style: ReplyStyle) = when (style) {
            ReplyStyle.HIGH_EMOTION,
            ReplyStyle.WARM_GENTLEMAN,
            ReplyStyle.GENTLE_OLDER,
            -> "warm"

            ReplyStyle.HUMOROUS,
            ReplyStyle.CASUAL_HUMOR,
            -> "playful"

            ReplyStyle.FLIRTY,
            ReplyStyle.HEART_ATTACK,
            ReplyStyle.PUSH_PULL,
            ReplyStyle.DATING_EXPERT,
            ReplyStyle.ROGUISH_FLIRT,
            -> "flirty"

            else -> "neutral"
        }

        fun fromJson(raw: String): AiMaterialLibrary {
            // Each list must hold strings of 1 to 160 characters after trimming, none flagged
            // sensitive, and 2 to 12 distinct entries; any breach throws.
            fun variants(value: JsonElement) =
                value.jsonArray.map { item ->
                    val primitive = item.jsonPrimitive
                    require(primitive.isString)
                    primitive.content.trim().also { line ->
                        require(line.isNotEmpty() && line.length <= 160)
                        require(!PrivacyRedactor.isSensitive(line))
                    }
                }.distinct().also { require(it.size in 2..12) }

            // Oversized input is rejected before parsing, then only version 1 is accepted.
            require(raw.length <= 256_000) { "Material catalogue exceeds its size limit" }
            val root = Json.parseToJsonElement(raw).jsonObject
            require(root["version"]?.jsonPrimitive?.int == 1)
            val openers = mutableMapOf<String, List<String>>()
            root.getValue("openers").jsonArray.forEach { item ->
                val entry = item.jsonObject
                val key = "${entry.getValue("category").jsonPrimitive.content}:${entry.getValue("purpose").jsonPrimitive.content}"
                // A repeated category:purpose pair, or an alias repeated after normalizing, makes
                // put return the earlier value and fails the whole load.
                require(openers.put(key, variants(entry.getValue("variants"))) == null)
            }
            val replies = mutableMapOf<String, Pair<String, Map<String, List<String>>>>()
            root.getValue("replies").jsonArray.forEach { item ->
                val entry = item.jsonObject
                val intent = entry.getValue("id").jsonPrimitive.content
                val tones = entry.getValue("tones").jsonObject.mapValues { variants(it.value) }
                entry.getValue("aliases").jsonArray.forEach { alias ->
                    val key = normalize(alias.jsonPrimitive.content)
                    require(key.isNotBlank() && key.length <= 24)
                    require(replies.put(key, intent to tones) == null)
                }
            }
            // These limits count opener keys and aliases, not intents.
            require(openers.size <= 200 && replies.size <= 500)
            return AiMaterialLibrary(openers, replies)
        }
    }
}
