/*
 * Chooses, caches and installs the dictionary database at one path, running all work under a lock
 * shared by every store for the same canonical path in the process. installed() keeps the cached
 * file when it is newer than the bundle or matches its hash, and otherwise copies the bundle to a
 * temporary file, decodes and checks it, then writes it through AtomicFile. installDownloaded()
 * accepts only strictly newer packages that pass hash, size and version checks. Decoded lexicons
 * sit in a process-wide weak map keyed by path and hash, so unchanged bytes reuse one object.
 */
package com.zenletra.ime

import android.util.AtomicFile
import java.io.File
import java.io.InputStream
import java.lang.ref.WeakReference
import java.security.MessageDigest
import java.util.Locale
import java.util.concurrent.ConcurrentHashMap

/**
 * Keeps the on-device dictionary database. Downloaded files are installed only
 * after their hash, size and version are checked; the bundled package replaces
 * the cached copy unless that copy is newer or identical to it.
 */
internal class LexiconDatabaseStore(
    destination: File,
    private val temporaryDirectory: File,
    private val bundleManifest: () -> LexiconPackage,
    private val bundleInput: () -> InputStream,
    private val decode: (File) -> PinyinLexicon = {
        PinyinLexicon.readDatabase(
            it,
            requireNotNull(destination.absoluteFile.parentFile).resolve("lexicon-pools")
        )
    }
) {
    private val file = AtomicFile(destination)
    private val identity = destination.canonicalPath
    // computeIfAbsent yields one lock object per canonical path, so two stores for the same file
    // never install at once.
    private val lock = locks.computeIfAbsent(identity) { Any() }

    fun installedVersion(): Long = synchronized(lock) {
        // Takes the larger of the two versions, skipping whichever fails: cache 5 and bundle 7
        // gives 7, even before anything is decoded.
        listOfNotNull(cachedVersion(), runCatching { bundleManifest().version }.getOrNull())
            .maxOrNull() ?: error("No valid dictionary metadata")
    }

    fun verifiedInstalledVersion(): Long = synchronized(lock) {
        // A full load may install the bundle; any failure reads as 0, so every download from
        // version 1 up passes the gate below.
        runCatching { installed().version }.getOrDefault(0L)
    }

    fun installed(): PinyinLexicon = synchronized(lock) {
        val cachedVersion = cachedVersion()
        val bundledManifest = runCatching { bundleManifest() }.getOrNull()
        // Equal versions reuse the cache only when its SHA-256 matches the manifest. For example,
        // cache 7 and bundle 7 with different hashes reinstalls the bundle. A failed cache load
        // falls through to the bundle.
        if (cachedVersion != null &&
            (bundledManifest == null || cachedVersion > bundledManifest.version)
        ) loadCached()?.let { return it }
        else if (cachedVersion != null && bundledManifest != null &&
            cachedVersion == bundledManifest.version &&
            runCatching { fingerprint(file.baseFile) }.getOrNull() ==
            bundledManifest.sha256.lowercase(Locale.ROOT)
        ) loadCached(bundledManifest.sha256.lowercase(Locale.ROOT))?.let { return it }
        if (bundledManifest != null) {
            val installedBundle = runCatching {
                // The live file is touched only after the staged copy decodes and its version
                // matches; finally deletes the temporary file on every path.
                val staged = File.createTempFile("bundled-lexicon-", ".db", temporaryDirectory)
                try {
                    bundleInput().use { input ->
                        staged.outputStream().use { output ->
                            copyLexicon(input, output, bundledManifest)
                        }
                    }
                    val lexicon = decode(staged)
                    require(lexicon.version == bundledManifest.version)
                    install(staged, bundledManifest)
                    remember(bundledManifest.sha256.lowercase(Locale.ROOT), lexicon)
                } finally {
                    staged.delete()
                }
            }
            // A failed bundle install falls back to any decodable cache, even an older one, before
            // rethrowing the bundle's error.
            return installedBundle.getOrNull()
                ?: loadCached()
                ?: throw checkNotNull(installedBundle.exceptionOrNull())
        }
        return loadCached() ?: error("No valid bundled or installed dictionary")
    }

    /** Returns null rather than rolling back or accepting an older verified file. */
    fun installDownloaded(staged: File, expected: LexiconPackage): PinyinLexicon? =
        synchronized(lock) {
            if (expected.version <= verifiedInstalledVersion()) return null
            require(fingerprint(staged) == expected.sha256.lowercase(Locale.ROOT))
            require(staged.length() == expected.sizeBytes.toLong())
            val lexicon = decode(staged)
            require(lexicon.version == expected.version)
            install(staged, expected)
            return remember(expected.sha256.lowercase(Locale.ROOT), lexicon)
        }

    private fun cachedVersion() =
        runCatching {
            // AtomicFile.openRead restores a leftover backup from an interrupted write before the
            // size check reads the base file.
            file.openRead().close()
            // The size must be from 1 to 33,554,432 bytes, which is 32 MiB.
            require(file.baseFile.length() in 1..MAX_LEXICON_BYTES.toLong())
            PinyinLexicon.readDatabaseVersion(file.baseFile)
        }.getOrNull()

    private fun loadCached(knownHash: String? = null) = runCatching {
        val hash = knownHash ?: fingerprint(file.baseFile)
        // The snapshot is reused only while its hash matches and the weak reference still holds;
        // otherwise the file is decoded and recorded.
        snapshots[identity]?.takeIf { it.sha256 == hash }?.snapshot?.get()
            ?: remember(hash, decode(file.baseFile))
    }.getOrNull()

    private fun remember(hash: String, snapshot: PinyinLexicon): PinyinLexicon {
        snapshots[identity] = Snapshot(hash, WeakReference(snapshot))
        // Drops entries for every path whose lexicon has been collected.
        snapshots.entries.removeIf { it.value.snapshot.get() == null }
        return snapshot
    }

    private fun install(staged: File, expected: LexiconPackage) {
        val output = file.startWrite()
        try {
            staged.inputStream().use { input -> copyLexicon(input, output, expected) }
            file.finishWrite(output)
        } catch (e: Throwable) {
            // failWrite discards the partial output and keeps the previous file.
            file.failWrite(output)
            throw e
        }
    }

    private fun fingerprint(source: File): String {
        // The length is checked again while reading, in case the file grew after this check.
        require(source.length() in 1..MAX_LEXICON_BYTES.toLong())
        val digest = MessageDigest.getInstance("SHA-256")
        source.inputStream().use { input ->
            val buffer = ByteArray(32 * 1024)
            var total = 0L
            while (true) {
                val read = input.read(buffer)
                if (read < 0) break
                total += read
                require(total <= MAX_LEXICON_BYTES)
                digest.update(buffer, 0, read)
            }
        }
        // Lowercase two-digit hex per byte: byte -1 masks to 0xff and gives "ff", matching the
        // lowercased manifest hash.
        return digest.digest().joinToString("") { "%02x".format(it.toInt() and 0xff) }
    }

    private data class Snapshot(val sha256: String, val snapshot: WeakReference<PinyinLexicon>)
    private companion object {
        // Shared by all stores in this process, keyed by the database's canonical path.
        private val locks = ConcurrentHashMap<String, Any>()
        private val snapshots = ConcurrentHashMap<String, Snapshot>()
    }
}
