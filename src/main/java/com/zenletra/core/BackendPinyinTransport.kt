/*
 * Implements AiTransport by POSTing the prompt as a JSON body to a fixed endpoint, with an
 * optional bearer token, and returning the reply that backendFirstReply extracts from a successful
 * response.
 */
package com.zenletra.core

import io.ktor.client.HttpClient
import io.ktor.client.request.HttpRequestBuilder
import io.ktor.client.request.header
import io.ktor.client.request.setBody
import io.ktor.client.request.url
import io.ktor.client.statement.HttpResponse
import io.ktor.client.statement.HttpStatement
import io.ktor.client.statement.bodyAsText
import io.ktor.http.ContentType
import io.ktor.http.HttpHeaders
import io.ktor.http.HttpMethod
import io.ktor.http.content.TextContent

/**
 * Fallback transport that sends pinyin to the backend endpoint.
 */
class BackendPinyinTransport(
    private val endpoint: String,
    private val bearerToken: String = "",
    private val client: HttpClient = HttpClient()
) : AiTransport {
    override suspend fun complete(prompt: String): String {
        val builder = HttpRequestBuilder().apply {
            url(endpoint)
            // A blank token, such as whitespace only, omits the Authorization header entirely
            // rather than sending an empty Bearer value.
            if (bearerToken.isNotBlank()) {
                header(HttpHeaders.Authorization, "Bearer $bearerToken")
            }
            // The payload is built from the prompt plus the "pinyin" label.
            setBody(TextContent(backendPayloadJson(prompt, "pinyin"), ContentType.Application.Json))
            method = HttpMethod.Post
        }
        val response: HttpResponse = HttpStatement(builder, client).execute()
        // Only 2xx codes pass; a 404, for example, throws IllegalStateException whose message
        // carries 404.
        if (response.status.value !in 200..299) {
            error("Cloud pinyin fallback failed: ${response.status.value}")
        }
        return backendFirstReply(response.bodyAsText())
    }
}
