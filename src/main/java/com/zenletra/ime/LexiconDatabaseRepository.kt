/*
 * Downloads and installs a newer pinyin lexicon database through a store that also wraps the
 * bundled asset copy and its manifest. update runs on the IO dispatcher: it fetches a size-bounded
 * JSON manifest over HTTPS and stops with a null result unless the remote version beats the
 * verified installed one. It then streams the database into a cache temp file while copyLexicon
 * checks its length and SHA-256, hands the file to the store, and deletes it either way. A failed
 * check throws, and runCatching turns that into a failed Result.
 */
package com.zenletra.ime

import android.content.Context
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.FileOutputStream
import java.io.InputStream
import java.io.OutputStream
import java.net.HttpURLConnection
import java.net.URL
import java.security.MessageDigest

const val MAX_LEXICON_BYTES = 32 * 1024 * 1024

private const val MAX_MANIFEST_BYTES = 16 * 1024

class LexiconDatabaseRepository(context: Context) {
  private val app = context.applicationContext
  private val store = LexiconDatabaseStore(
    app.filesDir.resolve("ime-lexicon.db"),
    app.cacheDir,
    { app.assets.open("ime-lexicon-manifest.json").use { LexiconPackage.decode(readBoundedManifest(it)) } },
    { app.assets.open("ime-lexicon.db") }
  )

  fun installed(): PinyinLexicon? = store.installed()
  fun installedVersion(): Long = store.installedVersion()

  suspend fun update(endpoint: String, currentVersion: Long): Result<PinyinLexicon?> = withContext(Dispatchers.IO) {
    runCatching {
      val url = URL(endpoint)
      require(url.protocol == "https")
      val remote = request(url, MAX_MANIFEST_BYTES) { LexiconPackage.decode(readBoundedManifest(it)) }
      // Result.success(null) means nothing newer, so a remote version 7 against an installed 7
      // stops here.
      if (remote.version <= store.verifiedInstalledVersion()) return@runCatching null
      val path = requireNotNull(remote.downloadPath)
      // Only the download path of the announced version is accepted.
      require(path == "/api/lexicon/database/${remote.version}")
      val temp = File.createTempFile("lexicon-download-", ".db", app.cacheDir)
      try {
        request(URL(url, path), remote.sizeBytes) { input ->
          FileOutputStream(temp).use { copyLexicon(input, it, remote) }
        }
        store.installDownloaded(temp, remote)
      } finally {
        temp.delete()
      }
    }
  }

  private fun <T> request(url: URL, limit: Int, consume: (InputStream) -> T): T {
    val connection = url.openConnection() as HttpURLConnection
    // With redirects off, a 3xx reply fails the HTTP_OK check below instead of being followed.
    connection.instanceFollowRedirects = false
    connection.connectTimeout = 8_000
    connection.readTimeout = 15_000
    try {
      require(connection.responseCode == HttpURLConnection.HTTP_OK)
      // An unknown length (-1) passes here, and copyLexicon still enforces the declared size while
      // streaming.
      require(connection.contentLengthLong <= limit)
      return connection.inputStream.use(consume)
    } finally {
      connection.disconnect()
    }
  }
}

fun copyLexicon(input: InputStream, output: OutputStream, expected: LexiconPackage): String {
  val digest = MessageDigest.getInstance("SHA-256")
  val buffer = ByteArray(32 * 1024)
  var total = 0L
  while (true) {
    val read = input.read(buffer)
    if (read < 0) break
    if (read == 0) continue
    total += read
    require(total <= expected.sizeBytes) { "Dictionary exceeds declared size" }
    output.write(buffer, 0, read)
    digest.update(buffer, 0, read)
  }
  // The two checks together mean a declared size of 100 rejects byte 101 mid-stream and rejects a
  // 99-byte stream at the end.
  require(total == expected.sizeBytes.toLong()) { "Incomplete dictionary download" }
  val actual = digest.digest().joinToString("") { "%02x".format(it.toInt() and 0xff) }
  require(actual.equals(expected.sha256, ignoreCase = true)) { "Dictionary checksum mismatch" }
  return actual
}

private fun readBoundedManifest(input: InputStream): String {
  val output = ByteArrayOutputStream()
  val buffer = ByteArray(4096)
  while (true) {
    val read = input.read(buffer)
    if (read < 0) break
    // The check runs before the write, so the buffer never grows past 16 KiB.
    require(output.size() + read <= MAX_MANIFEST_BYTES)
    output.write(buffer, 0, read)
  }
  return output.toString(Charsets.UTF_8.name())
}

/**
 * A missing cache version always replaces, otherwise only a strictly newer bundle does, so cached
 * 5 with bundled 5 gives false.
 */
fun bundledLexiconShouldReplace(cachedVersion: Long?, bundledVersion: Long): Boolean =
  cachedVersion == null || bundledVersion > cachedVersion
