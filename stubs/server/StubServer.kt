// Stands in for the program's https servers (keyboard-service.example, accounts.example, updates.example,
// models.example, contextmodel.example, cdn.models.example): one JDK HttpsServer on 127.0.0.1:443 with the
// certificate the build makes by keytool (target/stub-server.p12, also the test JVM's trust store); the test
// JVM's hosts file (stubs/server/hosts) points those hosts at this machine.
package com.zenletra.stubs.server

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpHandler
import com.sun.net.httpserver.HttpsConfigurator
import com.sun.net.httpserver.HttpsServer
import java.io.File
import java.net.InetAddress
import java.net.InetSocketAddress
import java.security.KeyStore
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.Executors
import javax.net.ssl.KeyManagerFactory
import javax.net.ssl.SSLContext

object StubServer {
    /** Files served by [serveFiles]: `files/<host>/<path>` answers `GET https://<host>/<path>`. */
    val files: File = File("target/stub-server/files").absoluteFile

    /**
     * Starts the server once per JVM and registers the endpoints below. Each Robolectric sandbox loads its own
     * copy of this object, so the routes live in a JDK map kept in the system properties, shared by all.
     */
    @Synchronized
    fun start() {
        if (System.getProperties().putIfAbsent(ROUTES_KEY, ConcurrentHashMap<String, HttpHandler>()) == null) try {
            val password = System.getProperty("javax.net.ssl.trustStorePassword").toCharArray()
            val keys = KeyStore.getInstance("PKCS12").apply {
                File(System.getProperty("javax.net.ssl.trustStore")).inputStream().use { load(it, password) }
            }
            val keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm())
                .apply { init(keys, password) }.keyManagers
            val server = HttpsServer.create(InetSocketAddress(InetAddress.getByAddress(byteArrayOf(127, 0, 0, 1)), 443), 0)
            server.httpsConfigurator = HttpsConfigurator(SSLContext.getInstance("TLS").apply { init(keyManagers, null, null) })
            server.executor = Executors.newCachedThreadPool { Thread(it, "stub-server").apply { isDaemon = true } }
            server.createContext("/", ::dispatch)
            server.start()
        } catch (failure: Exception) {
            System.getProperties().remove(ROUTES_KEY)
            throw failure
        }
        // Endpoints of the program's hosts; add more here.
        AccountEndpoints.install()
        serveFiles("cdn.models.example")
        UpdateEndpoints.register()
        LexiconEndpoints.register()
        VoiceModelEndpoints.register()
        ReplyEndpoints.register()
    }

    /** Routes requests to [host] whose path starts with [pathPrefix] to [handler]; the longest prefix wins. */
    fun handle(host: String, pathPrefix: String, handler: HttpHandler) {
        routes()["$host$pathPrefix"] = handler
    }

    /** Serves the files stored under `files/<host>/` as the host's paths (a CDN or download host). */
    fun serveFiles(host: String) = handle(host, "/") { exchange ->
        val root = File(files, host)
        val file = File(root, exchange.requestURI.path).canonicalFile
        when {
            exchange.requestMethod != "GET" -> exchange.sendResponseHeaders(405, -1)
            !file.isFile || !file.startsWith(root.canonicalFile) -> exchange.sendResponseHeaders(404, -1)
            else -> {
                exchange.responseHeaders.add("Content-Type", "application/octet-stream")
                exchange.sendResponseHeaders(200, if (file.length() == 0L) -1 else file.length())
                file.inputStream().use { it.copyTo(exchange.responseBody) }
            }
        }
    }

    @Suppress("UNCHECKED_CAST")
    private fun routes() = checkNotNull(System.getProperties()[ROUTES_KEY]) { "StubServer.start() first" }
        as ConcurrentHashMap<String, HttpHandler>

    private fun dispatch(exchange: HttpExchange) {
        exchange.use {
            val host = exchange.requestHeaders.getFirst("Host").orEmpty().substringBefore(':')
            val target = host + exchange.requestURI.path
            val handler = routes().entries.filter { target.startsWith(it.key) }.maxByOrNull { it.key.length }?.value
            try {
                if (handler == null) exchange.sendResponseHeaders(404, -1) else handler.handle(exchange)
            } catch (failure: Exception) {
                if (exchange.responseCode == -1) exchange.sendResponseHeaders(500, -1)
                throw failure
            }
        }
    }

    private const val ROUTES_KEY = "com.zenletra.stubs.server.routes"
}

/**
 * The whole file, or from the offset of an open `Range: bytes=N-` to its end (206), as the resumable downloads
 * ask; a range at or past the end gets 416 with the file's size.
 */
internal fun serveRange(exchange: HttpExchange, file: File, contentType: String) {
    val length = file.length()
    val from = exchange.requestHeaders.getFirst("Range")?.let { RANGE.matchEntire(it)?.groupValues?.get(1)?.toLong() }
    exchange.responseHeaders.add("Content-Type", contentType)
    exchange.responseHeaders.add("Accept-Ranges", "bytes")
    when {
        from == null -> exchange.sendResponseHeaders(200, if (length == 0L) -1 else length)
        from >= length -> {
            exchange.responseHeaders.add("Content-Range", "bytes */$length")
            return exchange.sendResponseHeaders(416, -1)
        }
        else -> {
            exchange.responseHeaders.add("Content-Range", "bytes $from-${length - 1}/$length")
            exchange.sendResponseHeaders(206, length - from)
        }
    }
    file.inputStream().use { input ->
        input.skipNBytes(from ?: 0)
        input.copyTo(exchange.responseBody)
    }
}

private val RANGE = Regex("""bytes=([0-9]+)-""")

/** The string a JSON string literal stands for; anything not in quotes is returned as it is. */
internal fun jsonStringText(literal: String): String {
    if (!literal.startsWith("\"")) return literal
    val out = StringBuilder()
    var i = 1
    while (i < literal.length - 1) {
        val c = literal[i++]
        if (c != '\\') { out.append(c); continue }
        when (val e = literal[i++]) {
            'n' -> out.append('\n'); 't' -> out.append('\t'); 'r' -> out.append('\r')
            'b' -> out.append('\b'); 'f' -> out.append('\u000c')
            'u' -> { out.append(literal.substring(i, i + 4).toInt(16).toChar()); i += 4 }
            else -> out.append(e)
        }
    }
    return out.toString()
}
