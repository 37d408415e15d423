// Stands in for the voice model host models.example: the model files a test puts under
// StubServer.files/models.example/downloads/voice/<model set>/<file name> are served as the host's
// /downloads/voice/ paths, whole or from the offset of an open `Range: bytes=N-` (206), as the keyboard's
// resumable model download asks; a range at or past the end gets 416 with the file's size.
package com.zenletra.stubs.server

import java.io.File

object VoiceModelEndpoints {
    private const val HOST = "models.example"

    fun register() = StubServer.handle(HOST, "/downloads/voice/") { exchange ->
        val root = File(StubServer.files, HOST).canonicalFile
        val file = File(root, exchange.requestURI.path).canonicalFile
        if (exchange.requestMethod != "GET") return@handle exchange.sendResponseHeaders(405, -1)
        if (!file.startsWith(root) || !file.isFile) return@handle exchange.sendResponseHeaders(404, -1)
        serveRange(exchange, file, "application/octet-stream")
    }
}
