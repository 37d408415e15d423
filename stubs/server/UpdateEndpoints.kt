// Stands in for the update host updates.example: serves the release files put under
// StubServer.files/updates.example/downloads/ (zenletra-<versionName>-release.apk, the arm64 build under
// arm64-v8a/) with HTTP byte ranges for resumed downloads, and answers each folder's zenletra-latest.json
// with the manifest of the newest APK in it: versionCode read from the APK's binary AndroidManifest.xml,
// versionName from its file name, apkUrl, size and sha256 from the file itself.
package com.zenletra.stubs.server

import com.sun.net.httpserver.HttpExchange
import java.io.File
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.security.MessageDigest
import java.util.zip.ZipFile

object UpdateEndpoints {
    private const val HOST = "updates.example"
    private val APK = Regex("""zenletra-([0-9.]+)-release\.apk""")

    fun register() = StubServer.handle(HOST, "/downloads/") { exchange ->
        val root = File(StubServer.files, HOST).canonicalFile
        val file = File(root, exchange.requestURI.path).canonicalFile
        when {
            exchange.requestMethod != "GET" -> exchange.sendResponseHeaders(405, -1)
            !file.startsWith(root) -> exchange.sendResponseHeaders(404, -1)
            file.name == "zenletra-latest.json" -> manifest(exchange, file.parentFile)
            file.isFile -> serveRange(exchange, file, "application/vnd.android.package-archive")
            else -> exchange.sendResponseHeaders(404, -1)
        }
    }

    private fun manifest(exchange: HttpExchange, folder: File) {
        val newest = folder.listFiles { f -> APK.matches(f.name) }.orEmpty().maxByOrNull(::versionCode)
            ?: return exchange.sendResponseHeaders(404, -1)
        val path = exchange.requestURI.path.substringBeforeLast('/') + "/" + newest.name
        val digest = MessageDigest.getInstance("SHA-256").digest(newest.readBytes()).joinToString("") { "%02x".format(it) }
        val json = """{"versionCode":${versionCode(newest)},"versionName":"${APK.matchEntire(newest.name)!!.groupValues[1]}",""" +
            """"apkUrl":"https://$HOST$path","size":${newest.length()},"sha256":"$digest"}"""
        val body = json.toByteArray()
        exchange.responseHeaders.add("Content-Type", "application/json")
        exchange.sendResponseHeaders(200, body.size.toLong())
        exchange.responseBody.write(body)
    }

    /** android:versionCode (resource id 0x0101021b) of the first element, <manifest>, of the APK's binary XML. */
    private fun versionCode(apk: File): Long = ZipFile(apk).use { zip ->
        val xml = ByteBuffer.wrap(zip.getInputStream(zip.getEntry("AndroidManifest.xml")).readBytes())
            .order(ByteOrder.LITTLE_ENDIAN)
        fun u16(at: Int) = xml.getShort(at).toInt() and 0xffff
        var ids = IntArray(0)
        var at = u16(2)
        while (at < xml.limit()) {
            when (u16(at)) {
                0x0180 -> ids = IntArray((xml.getInt(at + 4) - 8) / 4) { xml.getInt(at + 8 + it * 4) }
                0x0102 -> {
                    val ext = at + u16(at + 2)
                    for (i in 0 until u16(ext + 12)) {
                        val attribute = ext + u16(ext + 8) + i * u16(ext + 10)
                        if (ids.getOrNull(xml.getInt(attribute + 4)) == android.R.attr.versionCode) return xml.getInt(attribute + 16).toLong()
                    }
                    error("no versionCode in ${apk.name}")
                }
            }
            at += xml.getInt(at + 4)
        }
        error("no manifest element in ${apk.name}")
    }
}
