/*
 * Posts a prompt to an HTTP endpoint with the style fixed to "association" and returns the first
 * reply from the body. Only the single-prompt overload is overridden, so the inherited overloads
 * discard style, task and category.
 */
package com.zenletra.core

import io.ktor.client.HttpClient
import io.ktor.client.request.header
import io.ktor.client.request.post
import io.ktor.client.request.setBody
import io.ktor.client.statement.bodyAsText
import io.ktor.http.ContentType
import io.ktor.http.HttpHeaders
import io.ktor.http.content.TextContent

class BackendAssociationTransport(
    private val endpoint: String,
    private val bearerToken: String = "",
    private val client: HttpClient = HttpClient()
) : AiTransport {
    override suspend fun complete(prompt: String): String {
        val response = client.post(endpoint) {
            if (bearerToken.isNotBlank()) {
                header(HttpHeaders.Authorization, "Bearer $bearerToken")
            }
            setBody(TextContent(backendPayloadJson(prompt, style = "association"), ContentType.Application.Json))
        }
        // Non-2xx statuses throw an IllegalStateException.
        if (response.status.value !in 200..299) {
            error("Cloud fallback failed: ${response.status.value}")
        }
        return backendFirstReply(response.bodyAsText())
    }
}
