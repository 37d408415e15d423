/*
 * Handles app updates: it checks update metadata, opens download connections that pass a host and
 * path check, and streams the package to disk while verifying its SHA-256 hash. The manifest text
 * comes from readUpdateManifest with a size cap, and validateAppUpdate accepts an entry only if
 * its version, hash and download path fit fixed patterns. preferCompatibleUpdate chooses between
 * the universal and arm64 entries. openUpdateConnection rechecks the URL at every redirect hop and
 * hands its connection to streamVerifiedUpdate, which writes to a partial file and renames it to
 * the destination only after the hash matches. updateResponseOffset and shouldRetryUpdate support
 * resuming and retrying.
 */
package com.zenletra.ime

import java.io.ByteArrayOutputStream
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.io.InputStream
import java.net.HttpURLConnection
import java.net.URI
import java.net.URISyntaxException
import java.net.URL
import java.security.MessageDigest
import java.util.Locale
import java.util.concurrent.CancellationException
import javax.net.ssl.SSLException
import kotlin.coroutines.coroutineContext
import kotlinx.coroutines.ensureActive
import org.json.JSONException

internal const val UPDATE_MANIFEST_URL = "https://updates.example/downloads/zenletra-latest.json"

internal const val ARM64_UPDATE_MANIFEST_PATH = "/downloads/arm64-v8a/zenletra-latest.json"

/**
 * 2^30 bytes (1 GiB), the largest accepted package size and the largest total accepted in a
 * Content-Range.
 */
internal const val MAX_UPDATE_BYTES = 1_073_741_824L

/**
 * 32 KiB is the manifest body limit, enforced by readUpdateManifest.
 */
internal const val MAX_UPDATE_MANIFEST_BYTES = 32_768

/**
 * The download path is built from the version name, so versionName 1.2.3 allows only
 * /downloads/zenletra-1.2.3-release.apk or its arm64-v8a twin. The hash is lowercased so it
 * compares directly with the lowercase hex from updateFileSha256.
 */
internal fun validateAppUpdate(update: AppUpdate): AppUpdate {
    require(update.versionCode > 0) { "更新版本无效" }
    require("""[0-9]{1,4}\.[0-9]{1,4}\.[0-9]{1,4}""".toRegex().matches(update.versionName)) { "更新版本无效" }
    require("""[0-9a-fA-F]{64}""".toRegex().matches(update.sha256)) { "更新校验值无效" }
    val expectedPath = "/downloads/zenletra-${update.versionName}-release.apk"
    val expectedArm64Path = "/downloads/arm64-v8a/zenletra-${update.versionName}-release.apk"
    val updateUri = URI(update.apkUrl)
    val expectedPaths = setOf(expectedPath, expectedArm64Path)
    require(updateUri.rawPath in expectedPaths) { "更新下载地址不可信" }
    requireTrustedUpdateUrl(update.apkUrl, updateUri.rawPath)
    return update.copy(sha256 = update.sha256.lowercase(Locale.ROOT))
}

/**
 * Ties go to arm64. With universal 12 and arm64 12, arm64 wins, while arm64 11 falls back to
 * universal.
 */
internal fun preferCompatibleUpdate(
    universal: AppUpdate,
    arm64: AppUpdate?,
    supportedAbis: List<String>
): AppUpdate {
    return if ("arm64-v8a" in supportedAbis && arm64 != null && arm64.versionCode >= universal.versionCode) {
        arm64
    } else {
        universal
    }
}

/**
 * CancellationException must be caught first because it extends IllegalStateException, so the
 * later clause would otherwise swallow coroutine cancellation.
 */
internal fun optionalCompatibleUpdate(load: () -> AppUpdate): AppUpdate? {
    return try {
        load()
    } catch (exception: CancellationException) {
        throw exception
    } catch (_: IOException) {
        null
    } catch (_: IllegalArgumentException) {
        null
    } catch (_: IllegalStateException) {
        null
    } catch (_: JSONException) {
        null
    } catch (_: URISyntaxException) {
        null
    }
}

internal fun requireTrustedUpdateUrl(rawUrl: String, expectedPath: String) {
    val uri = URI(rawUrl)
    // Port -1 means the URL gives no explicit port, and any query or fragment is rejected.
    require(uri.scheme == "https" &&
        (uri.host == "updates.example" || uri.host == "models.example") &&
        uri.userInfo == null &&
        (uri.port == -1 || uri.port == 443) &&
        uri.rawPath == expectedPath &&
        uri.rawQuery == null &&
        uri.rawFragment == null
    ) { "更新下载地址不可信" }
}

internal fun shouldRetryUpdate(failure: Exception, attempt: Int): Boolean {
    // Counting from attempt 5 upward, no further retry is allowed.
    if (attempt >= 5) return false
    if (failure is UpdateHttpException) {
        return failure.status == 408 || failure.status == 429 || failure.status in 500..599
    }
    // SSLException is an IOException, so this test must run before the general IOException case to
    // stop TLS failures from being retried.
    if (failure is SSLException) return false
    return failure is IOException
}

/**
 * Returns the start offset and the expected total size. For example, status 206 with "bytes
 * 1000-4999/5000", requested 1000 and length 4000 yields 1000 to 5000. A 200 response restarts
 * from 0, with length as the total, which may be -1.
 */
internal fun updateResponseOffset(
    status: Int,
    contentRange: String?,
    requested: Long,
    length: Long
): Pair<Long, Long> {
    if (status == HttpURLConnection.HTTP_OK) return 0L to length
    check(status == HttpURLConnection.HTTP_PARTIAL && requested > 0) {
        "更新续传响应无效"
    }
    val match = """bytes ([0-9]+)-([0-9]+)/([0-9]+)""".toRegex()
        .matchEntire(contentRange.orEmpty())
    check(match != null) { "更新续传范围无效" }
    val (start, end, total) = match.destructured.toList().map(String::toLong)
    check(start == requested && end >= start && end == total - 1 && total <= MAX_UPDATE_BYTES &&
        (length < 0 || length == end - start + 1)
    ) { "更新续传范围无效" }
    return start to total
}

internal fun openUpdateConnection(
    rawUrl: String,
    expectedPath: String,
    onOpening: (HttpURLConnection) -> Unit = {},
    offset: Long = 0
): HttpURLConnection {
    var currentUrl = rawUrl
    // Four passes allow the first request plus three redirects. On the fourth pass, a redirect
    // fails the redirectCount check.
    repeat(4) { redirectCount ->
        requireTrustedUpdateUrl(currentUrl, expectedPath)
        val connection = (URL(currentUrl).openConnection() as HttpURLConnection).apply {
            instanceFollowRedirects = false
            connectTimeout = 15000
            readTimeout = 60000
            useCaches = false
            if (offset > 0) setRequestProperty("Range", "bytes=$offset-")
            // Identity encoding keeps the transferred byte counts equal to the file bytes that the
            // size checks and the hash use.
            setRequestProperty("Accept-Encoding", "identity")
            setRequestProperty("User-Agent", "AixKey-Android")
        }
        var openingConnection = true
        try {
            onOpening(connection)
            val status = connection.responseCode
            // 307 and 308 have no named constants in HttpURLConnection, so they are listed as
            // plain numbers.
            if (status in listOf(
                    HttpURLConnection.HTTP_MOVED_PERM,
                    HttpURLConnection.HTTP_MOVED_TEMP,
                    HttpURLConnection.HTTP_SEE_OTHER,
                    307,
                    308
                )
            ) {
                val location = connection.getHeaderField("Location") ?: throw IOException("更新地址重定向无效")
                check(redirectCount < 3) { "更新地址重定向过多" }
                // A relative Location is resolved against the current URL before the trust check
                // runs again.
                currentUrl = URL(URL(currentUrl), location).toString()
                requireTrustedUpdateUrl(currentUrl, expectedPath)
            } else if (status == HttpURLConnection.HTTP_OK ||
                (offset > 0 && status == HttpURLConnection.HTTP_PARTIAL)
            ) {
                openingConnection = false
                return connection
            } else {
                // Any other status becomes UpdateHttpException, whose status shouldRetryUpdate
                // inspects.
                throw UpdateHttpException(status)
            }
        } finally {
            // A connection is disconnected on every path except the one that returns it to the
            // caller.
            if (openingConnection) connection.disconnect()
        }
    }
    throw IOException("更新地址重定向过多")
}

internal fun updateDownloadPercent(downloaded: Long, total: Long): Int? {
    return if (total <= 0) {
        null
    } else {
        ((downloaded.coerceAtLeast(0).toDouble() / total) * 100).toInt().coerceIn(0, 100)
    }
}

internal suspend fun streamVerifiedUpdate(
    input: InputStream,
    partial: File,
    destination: File,
    expectedSha256: String,
    contentLength: Long,
    maxBytes: Long = MAX_UPDATE_BYTES,
    resumeOffset: Long = 0,
    retainPartial: Boolean = false,
    onProgress: suspend (Long, Long) -> Unit = { _, _ -> }
): Long {
    val digest = MessageDigest.getInstance("SHA-256")
    // Starting from resumeOffset means contentLength and maxBytes are compared against the whole
    // file, not against the bytes remaining.
    var downloaded = resumeOffset
    // Keeps the partial file for a later resume when the download was interrupted.
    var keepPartial = false
    try {
        require(contentLength <= maxBytes) { "更新包过大" }
        partial.parentFile?.mkdirs()
        // When resuming, the partial file must hold exactly resumeOffset bytes.
        require(resumeOffset in 0..maxBytes && (resumeOffset == 0L || partial.length() == resumeOffset)) {
            "更新续传文件无效"
        }
        if (resumeOffset > 0) {
            // The existing bytes are hashed first so the final digest covers the whole file.
            partial.inputStream().use { existing ->
                val buffer = ByteArray(64 * 1024)
                while (true) {
                    coroutineContext.ensureActive()
                    val count = existing.read(buffer)
                    if (count < 0) break
                    digest.update(buffer, 0, count)
                }
            }
        }
        FileOutputStream(partial, resumeOffset > 0).use { output ->
            val buffer = ByteArray(64 * 1024)
            while (true) {
                coroutineContext.ensureActive()
                val count = input.read(buffer)
                // A read can block for a long time, so cancellation is checked again before its
                // bytes are used.
                coroutineContext.ensureActive()
                if (count < 0) break
                if (count == 0) continue
                downloaded += count
                if (downloaded > maxBytes || (contentLength > 0 && downloaded > contentLength)) {
                    throw IllegalStateException("更新包大小无效")
                }
                output.write(buffer, 0, count)
                digest.update(buffer, 0, count)
                onProgress(downloaded, contentLength)
            }
            output.flush()
            // Syncing forces the bytes to storage before the file is renamed.
            output.fd.sync()
        }
        if (downloaded <= 0 || (contentLength > 0 && downloaded < contentLength)) {
            // With retainPartial set, a short download becomes an IOException, so the catch block
            // keeps the file for a resume.
            if (retainPartial) throw IOException("更新包下载中断，将继续下载")
            throw IllegalStateException("更新包下载不完整")
        }
        val actualHash = digest.digest().joinToString("") { "%02x".format(it) }
        check(actualHash.equals(expectedSha256, ignoreCase = true)) { "更新包校验失败，已拒绝安装" }
        coroutineContext.ensureActive()
        // The file is renamed only after the hash has matched.
        check(partial.renameTo(destination)) { "无法保存更新包" }
        return downloaded
    } catch (exception: Exception) {
        // A hash mismatch or size failure throws IllegalStateException, which is not kept, so the
        // partial file is deleted.
        keepPartial = retainPartial && (exception is IOException || exception is CancellationException)
        throw exception
    } finally {
        if (!keepPartial) partial.delete()
    }
}

internal suspend fun updateFileSha256(file: File): String {
    val digest = MessageDigest.getInstance("SHA-256")
    file.inputStream().use { input ->
        val buffer = ByteArray(64 * 1024)
        while (true) {
            coroutineContext.ensureActive()
            val count = input.read(buffer)
            if (count < 0) break
            digest.update(buffer, 0, count)
        }
    }
    return digest.digest().joinToString("") { "%02x".format(it) }
}

internal fun readUpdateManifest(input: InputStream): String {
    val output = ByteArrayOutputStream()
    val buffer = ByteArray(4096)
    while (true) {
        val count = input.read(buffer)
        if (count < 0) break
        // The limit is checked before writing, so the buffer never grows past 32 KiB.
        check(output.size() + count <= MAX_UPDATE_MANIFEST_BYTES) { "更新信息过大" }
        output.write(buffer, 0, count)
    }
    return output.toString(Charsets.UTF_8.name())
}
