// Stands in for the lexicon and context-model servers: the lexicon database update
// (keyboard-service.example/api/lexicon/manifest and /api/lexicon/database/<version>), the context model
// (contextmodel.example/api/context-model/latest and /api/context-model/data/<sha256>) and the lexicon
// feedback upload (keyboard-service.example/api/lexicon/feedback). Manifests are computed from the files a
// test stores; uploaded batches are checked and stored, and the answer follows from that.
package com.zenletra.stubs.server

import com.sun.net.httpserver.HttpExchange
import java.io.File
import java.security.MessageDigest

object LexiconEndpoints {
    /** `<version>.db` files; the highest version is offered. */
    val lexiconDatabases: File = File(StubServer.files.parentFile, "lexicon-database")
    /** `<revision>.json` context models; the highest revision is offered. */
    val contextModels: File = File(StubServer.files.parentFile, "context-model")
    /** Each accepted feedback batch as `<batchId>.json`. */
    val feedbackBatches: File = File(StubServer.files.parentFile, "lexicon-feedback")

    fun register() {
        StubServer.handle("keyboard-service.example", "/api/lexicon/manifest", ::lexiconManifest)
        StubServer.handle("keyboard-service.example", "/api/lexicon/database/") { exchange ->
            send(exchange, 200, File(lexiconDatabases, exchange.requestURI.path.substringAfterLast('/') + ".db"))
        }
        StubServer.handle("contextmodel.example", "/api/context-model/latest") { exchange ->
            val latest = latest(contextModels, "json") ?: return@handle exchange.sendResponseHeaders(404, -1)
            val bytes = latest.readBytes()
            respond(exchange, 200, manifest(latest.nameWithoutExtension, bytes, "/api/context-model/data/${sha256(bytes)}"))
        }
        StubServer.handle("contextmodel.example", "/api/context-model/data/") { exchange ->
            val hash = exchange.requestURI.path.substringAfterLast('/')
            send(exchange, 200, contextModels.listFiles().orEmpty().firstOrNull { sha256(it.readBytes()) == hash })
        }
        StubServer.handle("keyboard-service.example", "/api/lexicon/feedback", ::feedback)
    }

    /**
     * A version's manifest is published once, from the stored file, and kept beside it as
     * `<version>.json`: a file changed after that no longer matches its manifest.
     */
    private fun lexiconManifest(exchange: HttpExchange) {
        val latest = latest(lexiconDatabases, "db") ?: return exchange.sendResponseHeaders(404, -1)
        val version = latest.nameWithoutExtension
        val published = File(lexiconDatabases, "$version.json")
        if (!published.isFile) published.writeText(manifest(version, latest.readBytes(), "/api/lexicon/database/$version"))
        respond(exchange, 200, published.readText())
    }

    /**
     * A POSTed JSON batch in the client's format is stored under its id (a repeated id is accepted
     * again, stored once); a malformed one gets 400, another content type 415, and a failed store 503.
     */
    private fun feedback(exchange: HttpExchange) {
        if (exchange.requestMethod != "POST") return exchange.sendResponseHeaders(405, -1)
        if (exchange.requestHeaders.getFirst("Content-Type")?.startsWith("application/json") != true) {
            return exchange.sendResponseHeaders(415, -1)
        }
        val body = exchange.requestBody.readNBytes(256 * 1024).toString(Charsets.UTF_8)
        val batch = FeedbackBatch.matchEntire(body) ?: return respond(exchange, 400, """{"status":"malformed"}""")
        val stored = runCatching {
            feedbackBatches.mkdirs()
            File(feedbackBatches, batch.groupValues[2] + ".json").apply { if (!isFile) writeText(body) }
        }
        if (stored.isFailure) return respond(exchange, 503, """{"status":"unavailable"}""")
        respond(exchange, 200, """{"status":"accepted","batchId":"${batch.groupValues[2]}"}""")
    }

    private fun latest(directory: File, extension: String) = directory.listFiles().orEmpty()
        .filter { it.extension == extension && it.nameWithoutExtension.matches(Regex("[1-9][0-9]{0,15}")) }
        .maxByOrNull { it.nameWithoutExtension.toLong() }

    private fun manifest(version: String, bytes: ByteArray, downloadPath: String) =
        """{"schemaVersion":1,"version":$version,"sizeBytes":${bytes.size},"sha256":"${sha256(bytes)}","downloadPath":"$downloadPath"}"""

    private fun sha256(bytes: ByteArray) =
        MessageDigest.getInstance("SHA-256").digest(bytes).joinToString("") { "%02x".format(it.toInt() and 0xff) }

    private fun send(exchange: HttpExchange, code: Int, file: File?) {
        if (file == null || !file.isFile) return exchange.sendResponseHeaders(404, -1)
        exchange.responseHeaders.add("Content-Type", "application/octet-stream")
        exchange.sendResponseHeaders(code, file.length())
        file.inputStream().use { it.copyTo(exchange.responseBody) }
    }

    private fun respond(exchange: HttpExchange, code: Int, json: String) {
        val bytes = json.toByteArray()
        exchange.responseHeaders.add("Content-Type", "application/json")
        exchange.sendResponseHeaders(code, bytes.size.toLong())
        exchange.responseBody.write(bytes)
    }

    private const val Uuid = "[0-9a-f]{8}-[0-9a-f]{4}-[0-9a-f]{4}-[0-9a-f]{4}-[0-9a-f]{12}"
    private const val Count = """\s*"[0-9a-f]{64}"\s*:\s*[1-9][0-9]{0,9}\s*"""
    private val FeedbackBatch = Regex(
        """\{\s*"schemaVersion"\s*:\s*1\s*,\s*"installationId"\s*:\s*"($Uuid)"\s*,\s*"batchId"\s*:\s*"($Uuid)"\s*,""" +
            """\s*"revision"\s*:\s*[1-9][0-9]{0,15}\s*,\s*"observations"\s*:\s*\{$Count(,$Count)*}\s*}"""
    )
}
