/*
 * Posts completion requests as JSON to a configured HTTP endpoint and returns the first reply
 * parsed from the response body. The two shorter overloads funnel into the four-argument one,
 * filling in SINCERE, REPLY and DAILY. Any non-2xx status throws, and close() shuts the client
 * down.
 */
package com.zenletra.core

import io.ktor.client.HttpClient
import io.ktor.client.plugins.HttpTimeout
import io.ktor.client.request.header
import io.ktor.client.request.post
import io.ktor.client.request.setBody
import io.ktor.client.statement.bodyAsText
import io.ktor.http.ContentType
import io.ktor.http.HttpHeaders
import io.ktor.http.content.TextContent

class BackendAiTransport(
    private val endpoint: String,
    private val bearerToken: String = "",
    private val client: HttpClient = HttpClient {
        /**
         * The default client limits the whole request to 15 s, connecting to 5 s and socket
         * inactivity to 15 s.
         */
        install(HttpTimeout) {
            requestTimeoutMillis = 15_000
            connectTimeoutMillis = 5_000
            socketTimeoutMillis = 15_000
        }
    }
) : AiTransport {
    override suspend fun complete(prompt: String): String = complete(prompt, ReplyStyle.SINCERE)

    override suspend fun complete(prompt: String, style: ReplyStyle): String =
        complete(prompt, style, AiTask.REPLY, OpenerCategory.DAILY)

    override suspend fun complete(
        prompt: String,
        style: ReplyStyle,
        task: AiTask,
        openerCategory: OpenerCategory,
    ): String {
        val response = client.post(endpoint) {
            // A blank token sends no Authorization header at all.
            if (bearerToken.isNotBlank()) header(HttpHeaders.Authorization, "Bearer $bearerToken")
            setBody(
                TextContent(
                    backendTaskPayloadJson(
                        prompt = prompt,
                        style = style.wireName,
                        task = task,
                        openerCategory = openerCategory,
                    ),
                    ContentType.Application.Json,
                )
            )
        }
        // Any status outside 200..299, such as 404 or 500, throws an IllegalStateException via
        // error().
        if (response.status.value !in 200..299) {
            error("Backend request failed: ${response.status.value}")
        }
        return backendFirstReply(response.bodyAsText())
    }

    // This closes whichever client the instance holds, including one passed in by the caller.
    fun close() {
        client.close()
    }
}
