/*
 * Supplies the context model by picking the higher revision of the bundled asset and the
 * downloaded file. It also fetches newer revisions over HTTPS. update runs under a process-wide
 * mutex, throttles checks with a stored timestamp and reads a small manifest. It downloads the
 * body only when the manifest revision exceeds the installed one. The bytes are verified against
 * the manifest before they are written atomically. storageLock keeps that write from interleaving
 * with reads in installed().
 */
package com.zenletra.ime

import android.content.Context
import android.util.AtomicFile
import java.io.ByteArrayOutputStream
import java.io.InputStream
import java.net.HttpURLConnection
import java.net.URL
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.int
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.long
import java.security.MessageDigest
import kotlinx.serialization.json.JsonObject

class ContextModelRepository(private val context: Context) {
    private val file = AtomicFile(context.filesDir.resolve("context-model.json"))
    private val preferences = context.getSharedPreferences("context_model_updates", Context.MODE_PRIVATE)

    /**
     * A source that can't be read or decoded becomes LocalContextModel.empty before the revisions
     * are compared. On equal revisions the bundled copy wins.
     */
    fun installed(): LocalContextModel = synchronized(storageLock) {
        val bundled = runCatching {
            context.assets.open("context-model.json").bufferedReader().use { LocalContextModel.decode(it.readText()) }
        }.getOrDefault(LocalContextModel.empty)
        val downloaded = runCatching {
            file.openRead().use { LocalContextModel.decode(it.readBounded(MAX_BYTES).toString(Charsets.UTF_8)) }
        }.getOrDefault(LocalContextModel.empty)
        if (downloaded.revision > bundled.revision) downloaded else bundled
    }

    suspend fun update(): Result<LocalContextModel> = withContext(Dispatchers.IO) {
        updateGate.withLock {
            try {
                Result.success(run {
                    val now = System.currentTimeMillis()
                    val lastAttempt = preferences.getLong("last_attempt", 0)
                    // At most one update check every six hours.
                    if (now >= lastAttempt && now - lastAttempt < 21_600_000) return@run installed()
                    // The timestamp is saved before any network call, so a failed check still
                    // counts toward the throttle.
                    preferences.edit().putLong("last_attempt", now).apply()
                    val manifest = Json.parseToJsonElement(download(URL(ENDPOINT), 16_384).toString(Charsets.UTF_8)).jsonObject
                    val installed = installed()
                    val revision = manifest.getValue("version").jsonPrimitive.long
                    if (revision <= installed.revision) return@run installed
                    require(manifest.getValue("schemaVersion").jsonPrimitive.int == 1)
                    val sha256 = manifest.getValue("sha256").jsonPrimitive.content
                    require(sha256.matches(Regex("[0-9a-f]{64}")))
                    // The download path must be exactly the fixed route ending in the declared
                    // hash. It is resolved against the endpoint URL.
                    require(manifest.getValue("downloadPath").jsonPrimitive.content == "/api/context-model/data/$sha256")
                    val size = manifest.getValue("sizeBytes").jsonPrimitive.int
                    require(size in 1..MAX_BYTES)
                    // The declared size is the read limit, so a body larger than the manifest
                    // claims fails inside download.
                    val bytes = download(URL(URL(ENDPOINT), manifest.getValue("downloadPath").jsonPrimitive.content), size)
                    val model = verifyContextModelUpdate(manifest, bytes)
                    // Only verified bytes reach the file. On a write error, failWrite discards the
                    // partial write and the error propagates to the outer catch.
                    synchronized(storageLock) {
                        val stream = file.startWrite()
                        try {
                            stream.write(bytes)
                            file.finishWrite(stream)
                        } catch (error: Exception) {
                            file.failWrite(stream)
                            throw error
                        }
                    }
                    model
                })
            } catch (error: CancellationException) {
                throw error
            } catch (error: Exception) {
                Result.failure(error)
            }
        }
    }

    private fun download(url: URL, limit: Int): ByteArray {
        require(url.protocol == "https")
        val connection = url.openConnection() as HttpURLConnection
        // Redirects are not followed, so a redirect response fails the status check below.
        connection.instanceFollowRedirects = false
        connection.connectTimeout = 8_000
        connection.readTimeout = 15_000
        try {
            // contentLengthLong is -1 when the length is unknown, which passes this check.
            // readBounded then enforces the limit while reading.
            require(connection.responseCode == HttpURLConnection.HTTP_OK && connection.contentLengthLong <= limit)
            return connection.inputStream.use { it.readBounded(limit) }
        } finally {
            connection.disconnect()
        }
    }

    companion object {
        const val MAX_BYTES = 512 * 1024
        const val ENDPOINT = "https://contextmodel.example/api/context-model/latest"
        private val updateGate = Mutex()
        private val storageLock = Any()

        private fun InputStream.readBounded(limit: Int): ByteArray {
            val output = ByteArrayOutputStream()
            val buffer = ByteArray(8_192)
            while (true) {
                val read = read(buffer)
                if (read < 0) return output.toByteArray()
                // Throws as soon as the running total would exceed limit, before the chunk is
                // kept.
                require(output.size() + read <= limit)
                output.write(buffer, 0, read)
            }
        }
    }
}

/**
 * Repeats the schema check so it also holds when called outside update. The digest is rendered as
 * lowercase two-digit hex and compared verbatim with the manifest value.
 */
fun verifyContextModelUpdate(manifest: JsonObject, bytes: ByteArray): LocalContextModel {
    require(manifest.getValue("schemaVersion").jsonPrimitive.int == 1)
    require(bytes.size in 1..ContextModelRepository.MAX_BYTES)
    require(bytes.size == manifest.getValue("sizeBytes").jsonPrimitive.int)
    val hash = MessageDigest.getInstance("SHA-256").digest(bytes).joinToString("") { "%02x".format(it.toInt() and 0xff) }
    require(hash == manifest.getValue("sha256").jsonPrimitive.content)

    val localModel = LocalContextModel.decode(String(bytes, Charsets.UTF_8))
    // The decoded body must carry the same positive revision that the manifest announced.
    require(localModel.revision > 0 && localModel.revision == manifest.getValue("version").jsonPrimitive.long)
    return localModel
}
