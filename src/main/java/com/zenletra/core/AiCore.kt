/*
 * Serializes prompts into JSON request bodies for a backend and extracts the first reply from its
 * JSON response; the two builders differ only in that the task variant also sends the task and
 * opener-category wire names.
 */
package com.zenletra.core

import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive

internal fun backendPayloadJson(prompt: String, style: String = "concise"): String =
    buildJsonObject {
        put("message", JsonPrimitive(prompt))
        put("style", JsonPrimitive(style))
        // Context is always sent as an empty array, since neither builder accepts prior messages.
        put("context_messages", JsonArray(emptyList()))
    }.toString()

internal fun backendTaskPayloadJson(
    prompt: String,
    style: String,
    task: AiTask,
    openerCategory: OpenerCategory,
): String = buildJsonObject {
    put("message", JsonPrimitive(prompt))
    put("style", JsonPrimitive(style))
    put("task", JsonPrimitive(task.wireName))
    put("opener_category", JsonPrimitive(openerCategory.wireName))
    put("context_messages", JsonArray(emptyList()))
}.toString()

/**
 * Takes only the first entry of "replies", trimmed; a missing or empty list or a blank first entry
 * raises IllegalStateException, and a reply flagged by PrivacyRedactor raises
 * IllegalArgumentException instead of being returned.
 */
internal fun backendFirstReply(json: String): String {
    val element = Json.parseToJsonElement(json).jsonObject
    return (element["replies"]?.jsonArray
        ?.firstOrNull()
        ?.jsonPrimitive
        ?.content
        ?.trim()
        ?.takeIf(String::isNotEmpty)
        ?: error("Backend response has no replies"))
        .also { require(!PrivacyRedactor.isSensitive(it)) { "Backend response contains sensitive content" } }
}
