/*
 * Sends text to a locally configured language model over HTTP and returns the suggestions it
 * produces. Both public methods check the config, build a prompt with LocalAssociationPrompt, and
 * send it to either the Ollama or the OpenAI-compatible request based on the backend. They then
 * pass the raw reply text to LocalAssociationPrompt.candidates. Each request posts JSON, fails on
 * a non-2xx status or a reply over 65,536 characters, and pulls out the reply text. The endpoint
 * function joins the API path onto the configured base URL.
 */
package com.zenletra.core

import io.ktor.client.HttpClient
import io.ktor.client.request.header
import io.ktor.client.request.post
import io.ktor.client.request.setBody
import io.ktor.client.statement.HttpResponse
import io.ktor.client.statement.bodyAsText
import io.ktor.http.ContentType
import io.ktor.http.HttpHeaders
import io.ktor.http.content.TextContent
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonArray
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.put

class LocalLlmAssociationClient(
    private val config: LocalLlmConfig,
    private val client: HttpClient = HttpClient(),
) {
    /**
     * The require checks run before any network call and throw IllegalArgumentException on
     * failure. The sensitivity check keeps sensitive committed text out of the prompt entirely.
     */
    suspend fun associate(committed: String, chinese: Boolean): List<String> {
        require(config.enabled) { "Local LLM is disabled" }
        require(config.endpoint.startsWith("http://") || config.endpoint.startsWith("https://")) { "Local LLM URL must use HTTP(S)" }
        require(config.model.isNotBlank()) { "Choose a local model" }
        require(!PrivacyRedactor.isSensitive(committed)) { "Sensitive content is never sent to a model" }
        val prompt = LocalAssociationPrompt.compose(committed, chinese)
        val raw = when (config.backend) {
            LocalLlmBackend.OLLAMA -> ollama(prompt)
            LocalLlmBackend.OPENAI_COMPATIBLE -> openAiCompatible(prompt)
        }
        return LocalAssociationPrompt.candidates(raw, chinese, committed)
    }

    /**
     * Runs the same checks as associate except the sensitivity check. Candidates are always parsed
     * with chinese = true and without the committed text.
     */
    suspend fun recognizePinyin(pinyin: String): List<String> {
        require(config.enabled) { "Local LLM is disabled" }
        require(config.endpoint.startsWith("http://") || config.endpoint.startsWith("https://")) { "Local LLM URL must use HTTP(S)" }
        require(config.model.isNotBlank()) { "Choose a local model" }
        val prompt = LocalAssociationPrompt.composePinyin(pinyin)
        val raw = when (config.backend) {
            LocalLlmBackend.OLLAMA -> ollama(prompt)
            LocalLlmBackend.OPENAI_COMPATIBLE -> openAiCompatible(prompt)
        }
        return LocalAssociationPrompt.candidates(raw, true)
    }

    /**
     * With stream false the whole reply comes back as one JSON object. A low temperature and a
     * 48-token cap keep the output short. A missing "response" field gives an empty string.
     */
    private suspend fun ollama(prompt: String): String {
        val body = buildJsonObject {
            put("model", config.model); put("prompt", prompt); put("stream", false)
            put("options", buildJsonObject { put("temperature", 0.2); put("num_predict", 48) })
        }
        val response = client.post(endpoint("api/generate")) {
            setBody(TextContent(body.toString(), ContentType.Application.Json))
        }
        ensureSuccess(response)
        val text = response.bodyAsText()
        // The body is read fully before its length is checked; an oversized reply throws
        // IllegalStateException.
        check(text.length <= MAX_LOCAL_RESPONSE_CHARS) { "Local model response is too large" }
        return Json.parseToJsonElement(text).jsonObject["response"]?.jsonPrimitive?.content.orEmpty()
    }

    private suspend fun openAiCompatible(prompt: String): String {
        val body = buildJsonObject {
            put("model", config.model); put("temperature", 0.2); put("max_tokens", 48)
            put("messages", buildJsonArray { add(buildJsonObject { put("role", "user"); put("content", prompt) }) })
        }
        val response = client.post(endpoint("v1/chat/completions")) {
            // The Authorization header is sent only when an API key is set.
            if (config.apiKey.isNotBlank()) header(HttpHeaders.Authorization, "Bearer ${config.apiKey}")
            setBody(TextContent(body.toString(), ContentType.Application.Json))
        }
        ensureSuccess(response)
        val text = response.bodyAsText()
        check(text.length <= MAX_LOCAL_RESPONSE_CHARS) { "Local model response is too large" }
        val root = Json.parseToJsonElement(text).jsonObject
        // The message content may be a plain string, or an array of parts whose "text" fields are
        // joined in order. Any other shape gives an empty string.
        val content = root["choices"]?.jsonArray?.firstOrNull()?.jsonObject?.get("message")?.jsonObject?.get("content") as? JsonPrimitive
        return content?.contentOrNull ?: (root["choices"]?.jsonArray?.firstOrNull()?.jsonObject?.get("message")?.jsonObject?.get("content") as? JsonArray)
            ?.mapNotNull { (it.jsonObject["text"] as? JsonPrimitive)?.contentOrNull }?.joinToString("")
            .orEmpty()
    }

    /**
     * Throws IllegalStateException with the numeric status code, so callers see one failure type
     * for both HTTP errors and oversized replies.
     */
    private fun ensureSuccess(response: HttpResponse) = check(response.status.value in 200..299) { "Local model request failed: ${response.status.value}" }

    // Avoids repeating the path (or a trailing /v1) already present in the configured base URL.
    private fun endpoint(path: String): String {
        val base = config.endpoint.trimEnd('/')
        return when {
            base.endsWith("/$path") -> base
            path.startsWith("v1/") && base.endsWith("/v1") -> "$base/${path.removePrefix("v1/")}"
            else -> "$base/$path"
        }
    }

    private companion object {
        /**
         * This limit counts characters of the decoded body text, not bytes.
         */
        const val MAX_LOCAL_RESPONSE_CHARS = 65_536
    }
}
