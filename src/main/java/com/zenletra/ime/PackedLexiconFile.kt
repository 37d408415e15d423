/*
 * Maps a packed lexicon file into memory and reads it as named sections, each mapping string keys
 * to lists of strings that are decoded only when read. The companion object checks the whole file
 * once in parse. open then reuses a live instance when the canonical file, SHA-256 digest and
 * cache budget match, using weakly held registry entries. extractFromDatabase rebuilds the file
 * from chunked SQLite blobs into a snapshot named by its checksum, verifies it and opens it.
 * Decoded lists go into an LRU cache bounded by an estimated byte budget, and one lock guards that
 * cache and the decode counters.
 */
package com.zenletra.ime

import android.database.sqlite.SQLiteDatabase
import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.lang.ref.WeakReference
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.nio.MappedByteBuffer
import java.nio.channels.FileChannel
import java.nio.charset.CharsetDecoder
import java.nio.charset.CodingErrorAction
import java.nio.file.Files
import java.nio.file.StandardCopyOption
import java.security.MessageDigest
import java.util.Collections
import java.util.Locale
import kotlin.collections.AbstractMap
import kotlin.collections.AbstractSet

/**
 * The constructor is private, so instances come only from parse, after every index entry and value
 * has been checked. payloadStart is the absolute offset where value data begins (32 header bytes
 * plus the index size). validatedValues is the total value count summed while parsing.
 */
internal class PackedLexiconFile private constructor(
    val version: Long,
    private val mapping: MappedByteBuffer,
    private val payloadStart: Int,
    private val sections: Map<String, SectionIndex>,
    private val maximumCacheBytes: Long,
    private val validatedValues: Long,
) {
    /**
     * Returns a live, read-only view over the section rather than a copy. An unknown name yields
     * an empty map.
     */
    fun section(name: String): Map<String, List<String>> =
        sections[name]?.let { SectionView(it) } ?: emptyMap()

    /**
     * Throws IllegalArgumentException if any entry in the section declares zero values. A missing
     * section passes, because the safe call yields null and null != false holds. An empty section
     * also passes, because all() is true on an empty array.
     */
    fun requireNonEmptyValues(name: String) {
        require(sections[name]?.counts?.all { it > 0 } != false) {
            "Empty scalar values in $name"
        }
    }

    /**
     * Drops every cached list and resets the byte total. The decode counters are kept, and later
     * reads decode again from the mapping.
     */
    fun trimDecodedValues() = synchronized(cacheLock) {
        cache.clear()
        cacheBytes = 0
    }

    /**
     * Taken under the cache lock so all fields come from one consistent moment. The per-section
     * map is copied, so later decodes do not change the returned object.
     */
    fun statistics(): PackedLexiconStatistics = synchronized(cacheLock) {
        PackedLexiconStatistics(
            decodedEntries,
            decodedValues,
            cache.size,
            cacheBytes,
            validatedValues,
            mapping.capacity().toLong(),
            decodedValuesBySection.toMap(),
        )
    }

    /**
     * firstId is the number of entries in all earlier sections. firstId plus a local index
     * therefore gives an id that is unique across the file, and that id keys the shared cache.
     * offsets are relative to payloadStart, and the i-th slot of offsets, lengths and counts
     * belongs to the key that maps to i.
     */
    internal class SectionIndex(
        val name: String,
        val firstId: Int,
        val keys: Map<String, Int>,
        val offsets: IntArray,
        val lengths: IntArray,
        val counts: IntArray,
    )

    private data class CachedValues(
        val values: List<String>,
        val estimatedBytes: Long,
    )

    // Access-ordered, so the first entry is the least recently used one.
    private val cache = LinkedHashMap<Int, CachedValues>(16, 0.75f, true)
    private val cacheLock = Any()
    private val decodedValuesBySection = HashMap<String, Long>()
    private var cacheBytes = 0L
    private var decodedEntries = 0L
    private var decodedValues = 0L

    /**
     * Every lookup or entry value goes through values(), so repeated reads either hit the cache or
     * decode again. Nothing is stored in the view itself.
     */
    private inner class SectionView(
        private val index: SectionIndex,
    ) : AbstractMap<String, List<String>>() {
        private val keySet = Collections.unmodifiableSet(index.keys.keys)
        override val entries = object : AbstractSet<Map.Entry<String, List<String>>>() {
            override val size: Int
                get() = index.keys.size

            override fun iterator(): Iterator<Map.Entry<String, List<String>>> {
                val iterator = index.keys.entries.iterator()
                return object : Iterator<Map.Entry<String, List<String>>> {
                    override fun hasNext(): Boolean = iterator.hasNext()

                    override fun next(): Map.Entry<String, List<String>> {
                        val entry = iterator.next()
                        // Values are decoded lazily on access.
                        return object : Map.Entry<String, List<String>> {
                            override val key: String
                                get() = entry.key

                            // Decodes or fetches from the cache on each access. hashCode, equals
                            // and toString below also trigger decoding.
                            override val value: List<String>
                                get() = values(index, entry.value)

                            override fun hashCode(): Int = key.hashCode() xor value.hashCode()

                            override fun toString(): String = "$key=$value"

                            override fun equals(other: Any?): Boolean = other is Map.Entry<*, *>
                                && key == other.key && value == other.value
                        }
                    }
                }
            }
        }

        override val size: Int
            get() = index.keys.size

        override val keys = keySet

        override fun isEmpty(): Boolean = index.keys.isEmpty()

        override fun containsKey(key: String): Boolean = index.keys.containsKey(key)

        override fun get(key: String): List<String>? =
            index.keys[key]?.let { values(index, it) }
    }

    /**
     * Example of the id: if the first section has 3 entries (firstId 0), an entry at local index 1
     * in the second section (firstId 3) gets id 4. The whole method runs under cacheLock, so
     * decoding, the counters and eviction never interleave between threads.
     */
    private fun values(
        section: SectionIndex,
        index: Int,
    ): List<String> = synchronized(cacheLock) {
        val id = section.firstId + index
        cache[id]?.let { return@synchronized it.values }
        // A fresh duplicate gives this call its own position and limit, so readers never disturb
        // the shared mapping's position.
        val buffer = mapping.asReadOnlyBuffer().order(ByteOrder.LITTLE_ENDIAN)
        buffer.position(payloadStart + section.offsets[index])
        buffer.limit(buffer.position() + section.lengths[index])
        val decoder = strictDecoder()
        val values = ArrayList<String>(section.counts[index])
        repeat(section.counts[index]) {
            // Each value is a little-endian unsigned 16-bit byte length followed by that many
            // UTF-8 bytes. parse has already checked these bounds.
            val size = buffer.short.toInt() and 0xffff
            values += decodeUtf8(buffer, size, decoder)
        }
        val immutable = Collections.unmodifiableList(values)
        decodedEntries++
        decodedValues += immutable.size
        decodedValuesBySection[section.name] = (decodedValuesBySection[section.name] ?: 0L) + immutable.size
        // Rough heap footprint of the decoded list, charged against the cache budget.
        val estimated = 112L + immutable.sumOf { 48L + it.length * 2L }
        // A list estimated above the whole budget is returned but never cached. This includes
        // every list when the budget is 0.
        if (estimated <= maximumCacheBytes) {
            // Evicts least recently used entries until the new entry fits. For example, with a
            // 1000-byte budget, 900 bytes cached and a 224-byte entry, eviction continues while
            // the total exceeds 776.
            while (cache.isNotEmpty() && cacheBytes > maximumCacheBytes - estimated) {
                val eldest = cache.entries.iterator()
                cacheBytes -= eldest.next().value.estimatedBytes
                eldest.remove()
            }
            cache[id] = CachedValues(immutable, estimated)
            cacheBytes += estimated
        }
        immutable
    }

    companion object {
        private const val HEADER_BYTES = 32
        private const val CHUNK_BYTES = 64 * 1024
        private const val DEFAULT_CACHE_BYTES = 2L * 1024L * 1024L
        /**
         * These eight bytes must open every packed file, and parse compares them byte for byte.
         */
        private val magic = byteArrayOf('A'.code.toByte(), 'I'.code.toByte(), 'X'.code.toByte(), 'L'.code.toByte(), 'E'.code.toByte(), 'X'.code.toByte(), '1'.code.toByte(), 0)
        private val registryLock = Any()
        /**
         * Guarded by registryLock. Entries hold their instance weakly, so a registration never
         * keeps a mapping alive.
         */
        private val registry = ArrayList<Registered>()

        private data class Registered(
            val file: File,
            val digest: String,
            val budget: Long,
            val owner: WeakReference<PackedLexiconFile>,
        )

        /**
         * The file's digest is computed on every call, which reads the whole file, so a file
         * changed on disk under the same path gets a new instance. A registry hit returns the
         * existing instance and skips mapping and parsing.
         */
        fun open(
            file: File,
            maximumCacheBytes: Long = DEFAULT_CACHE_BYTES,
        ): PackedLexiconFile = synchronized(registryLock) {
            require(maximumCacheBytes >= 0)
            val canonical = file.canonicalFile
            val digest = fileDigest(canonical)
            registry.removeAll { it.owner.get() == null }
            registry.firstOrNull {
                it.file == canonical && it.digest == digest && it.budget == maximumCacheBytes
            }?.owner?.get()?.let { return it }
            // The mapping stays valid after the channel is closed, so only the buffer is kept.
            val result = FileInputStream(canonical).channel.use { channel ->
                parse(channel.map(FileChannel.MapMode.READ_ONLY, 0, channel.size()), maximumCacheBytes)
            }
            registry += Registered(canonical, digest, maximumCacheBytes, WeakReference(result))
            return result
        }

        fun extractFromDatabase(
            db: SQLiteDatabase,
            snapshotDirectory: File,
        ): PackedLexiconFile? = synchronized(registryLock) {
            // Counts how many of the two packed tables exist: 0 means the database has no packed
            // lexicon, 1 is rejected as inconsistent, and 2 continues.
            val packedTables = db.rawQuery(
                "SELECT COUNT(*) FROM sqlite_master WHERE type='table' AND name IN " +
                    "('packed_lexicon_metadata','packed_lexicon_chunks')",
                null,
            ).use {
                it.moveToFirst()
                it.getInt(0)
            }
            if (packedTables == 0) return null
            require(packedTables == 2) { "Incomplete packed dictionary tables" }
            val lexiconPackage = db.rawQuery(
                "SELECT version,schema_version,size_bytes,sha256 FROM packed_lexicon_metadata",
                null,
            ).use { cursor ->
                require(cursor.count == 1 && cursor.moveToFirst() && cursor.getLong(1) == 1L)
                // The declared size must lie in the same 32-byte to 32 MiB range that parse and
                // fileDigest enforce.
                require(cursor.getLong(2) in HEADER_BYTES.toLong()..(32L * 1024L * 1024L))
                LexiconPackage(
                    version = cursor.getLong(0),
                    sizeBytes = cursor.getLong(2).toInt(),
                    sha256 = cursor.getString(3).lowercase(Locale.ROOT),
                )
            }
            require(lexiconPackage.sizeBytes >= HEADER_BYTES)
            // The package version must equal the single row of the metadata table.
            require(db.rawQuery("SELECT version FROM metadata", null).use { cursor ->
                require(cursor.count == 1 && cursor.moveToFirst())
                cursor.getLong(0)
            } == lexiconPackage.version)
            require(snapshotDirectory.isDirectory || snapshotDirectory.mkdirs())
            val directory = snapshotDirectory.canonicalFile
            // Named by its SHA-256, so different contents never share a file name. The name also
            // matches the pattern cleanupSnapshots accepts.
            val target = File(directory, "${lexiconPackage.sha256}.bin")
            // An existing snapshot is reused only if its size and checksum match.
            val reusable = target.isFile && target.length() == lexiconPackage.sizeBytes.toLong() &&
                runCatching { fileDigest(target) == lexiconPackage.sha256 }.getOrDefault(false)
            // A reused snapshot goes through open, which may return an already registered instance
            // for that path.
            val packed = if (reusable) {
                open(target)
            } else {
                // The temp file is created in the snapshot directory itself, so the later atomic
                // move stays within one directory.
                val next = File.createTempFile("packed-", ".next", directory)
                try {
                    val digest = MessageDigest.getInstance("SHA-256")
                    FileOutputStream(next).use { stream ->
                        db.rawQuery("SELECT part,length(data) FROM packed_lexicon_chunks ORDER BY part", null)
                            .use { cursor ->
                                var part = 0
                                var written = 0L
                                while (cursor.moveToNext()) {
                                    // Parts must run 0, 1, 2, … with no gaps or repeats.
                                    require(cursor.getLong(0) == part.toLong()) { "Non-contiguous packed chunks" }
                                    // Every chunk except the last must be exactly 64 KiB, and the
                                    // last must hold the remainder. For example, 150000 bytes must
                                    // arrive as parts 0, 1 and 2 of 65536, 65536 and 18928 bytes.
                                    val expected = minOf(CHUNK_BYTES.toLong(), lexiconPackage.sizeBytes - written)
                                        .toInt()
                                    require(expected > 0) { "Invalid packed chunk size" }
                                    require(cursor.getLong(1) == expected.toLong()) { "Invalid packed chunk size" }
                                    // Each blob is fetched in its own query by part number, so
                                    // only one chunk is held in memory at a time.
                                    val data = db.rawQuery(
                                        "SELECT data FROM packed_lexicon_chunks WHERE part=?",
                                        arrayOf(part.toString()),
                                    ).use {
                                        require(it.count == 1 && it.moveToFirst())
                                        it.getBlob(0)
                                    }
                                    require(data.size == expected)
                                    stream.write(data)
                                    digest.update(data)
                                    written += data.size
                                    part++
                                }
                                require(written == lexiconPackage.sizeBytes.toLong()) {
                                    "Incomplete packed dictionary"
                                }
                                require(digest.digest().hex() == lexiconPackage.sha256) {
                                    "Packed dictionary checksum mismatch"
                                }
                                // Flushes the written bytes to storage before the file is opened
                                // and moved.
                                stream.fd.sync()
                            }
                    }
                    // The temp file is parsed and checked before it replaces target. If parsing or
                    // the version check fails, target is left untouched.
                    open(next).also {
                        require(it.version == lexiconPackage.version)
                        Files.move(
                            next.toPath(),
                            target.toPath(),
                            StandardCopyOption.ATOMIC_MOVE,
                            StandardCopyOption.REPLACE_EXISTING,
                        )
                        // open(next) registered the temp path. That entry is swapped for one under
                        // the final path, with the known checksum and default budget.
                        registry.removeAll { item -> item.file == next.canonicalFile }
                        registry += Registered(
                            target.canonicalFile,
                            lexiconPackage.sha256,
                            DEFAULT_CACHE_BYTES,
                            WeakReference(it),
                        )
                    }
                } finally {
                    // After a successful move this deletes nothing. After a failure it removes the
                    // partial temp file.
                    next.delete()
                }
            }
            val result = packed.also { require(it.version == lexiconPackage.version) }
            // Runs while registryLock is still held, so the set of active files read from the
            // registry cannot change mid-cleanup.
            cleanupSnapshots(directory, target)
            return result
        }

        // Keeps the current snapshot, the newest other one and any snapshot still in use.
        private fun cleanupSnapshots(directory: File, current: File) {
            registry.removeAll { it.owner.get() == null }
            val active = registry.mapTo(HashSet()) { it.file.canonicalPath }
            val candidates = directory.listFiles()?.filter {
                // Only checksum-named snapshots are candidates, so in-progress "packed-*.next"
                // temp files are never deleted here.
                it.isFile && it.name.matches(Regex("[0-9a-f]{64}\\.bin"))
            }.orEmpty()
            // Holds at most one file: the most recently modified snapshot other than current.
            val recent = candidates.filterNot { it == current }
                .sortedByDescending(File::lastModified)
                .take(1)
                .toSet()
            candidates.forEach { candidate ->
                if (candidate != current && candidate !in recent &&
                    candidate.canonicalPath !in active
                ) {
                    candidate.delete()
                }
            }
        }

        private fun parse(
            mapped: MappedByteBuffer,
            budget: Long,
        ): PackedLexiconFile {
            // Header layout: 8 magic bytes, uint32 format (must be 1), int64 version, uint32
            // section count, uint32 index size and uint32 reserved zero, which adds up to 32
            // bytes. All fields are little-endian.
            require(mapped.capacity() in HEADER_BYTES..(32 * 1024 * 1024))
            val input = mapped.asReadOnlyBuffer().order(ByteOrder.LITTLE_ENDIAN)
            val header = ByteArray(magic.size)
            input.get(header)
            require(header.contentEquals(magic)) { "Unknown packed dictionary magic" }
            require(input.uint() == 1L)
            val version = input.long
            require(version > 0)
            val sectionCount = input.uint()
            require(sectionCount in 1..256)
            val indexBytes = input.uint()
            require(indexBytes <= input.capacity() - HEADER_BYTES)
            require(input.uint() == 0L)
            val payloadStart = HEADER_BYTES + indexBytes.toInt()
            // Limiting the buffer to the index end makes every uint and sizedUtf8 read fail with
            // require instead of reading into the payload.
            input.limit(payloadStart)
            val decoder = strictDecoder()
            val sections = LinkedHashMap<String, SectionIndex>()
            var nextValue = 0
            var nextPayload = 0L
            var validatedValues = 0L
            repeat(sectionCount.toInt()) {
                val name = input.sizedUtf8(decoder)
                require(name.matches(Regex("[A-Za-z][A-Za-z0-9]{0,63}")) && name !in sections)
                val entryCount = input.uint()
                // The smallest index entry is 14 bytes: a 2-byte key length, an empty key, and
                // three uint32 fields. So remaining/14 caps how many entries could possibly fit.
                require(entryCount <= input.remaining() / 14)
                // The entry total across all sections is capped at 500000, which keeps firstId and
                // the cache ids in Int range.
                require(nextValue.toLong() + entryCount <= 500_000L)
                val keys = LinkedHashMap<String, Int>(entryCount.toInt())
                val offsets = IntArray(entryCount.toInt())
                val lengths = IntArray(entryCount.toInt())
                val counts = IntArray(entryCount.toInt())
                repeat(entryCount.toInt()) { local ->
                    val key = input.sizedUtf8(decoder)
                    require(key.length <= 96 && key !in keys)
                    val valueCount = input.uint()
                    validatedValues += valueCount
                    require(validatedValues <= 500_000L)
                    val offset = input.uint()
                    val length = input.uint()
                    // Payloads must appear in index order with no gaps or overlaps. The first
                    // starts at offset 0, and each later one starts where the previous ended.
                    require(offset == nextPayload) { "Non-contiguous packed payload" }
                    require(length <= mapped.capacity() - payloadStart - offset)
                    offsets[local] = offset.toInt()
                    lengths[local] = length.toInt()
                    counts[local] = valueCount.toInt()
                    keys[key] = local
                    nextPayload += length
                }
                sections[name] = SectionIndex(name, nextValue, keys, offsets, lengths, counts)
                nextValue += entryCount.toInt()
            }
            // The index must be consumed exactly, and the payloads must cover everything from
            // payloadStart to the end of the mapping.
            require(input.position() == payloadStart && nextPayload == (mapped.capacity() - payloadStart).toLong())
            // Every value is checked up front so lookups can decode without bounds checks.
            sections.values.forEach { section ->
                repeat(section.counts.size) { index ->
                    val value = mapped.asReadOnlyBuffer().order(ByteOrder.LITTLE_ENDIAN)
                    value.position(payloadStart + section.offsets[index])
                    value.limit(value.position() + section.lengths[index])
                    repeat(section.counts[index]) {
                        require(value.remaining() >= UShort.SIZE_BYTES)
                        val size = value.short.toInt() and 0xffff
                        require(size <= value.remaining())
                        val slice = value.slice().also { it.limit(size) }
                        val decoded = decoder.reset().decode(slice)
                        // Each value must decode to 1–128 chars containing at least one char that
                        // is neither whitespace nor U+0085.
                        require(decoded.remaining() in 1..128 && (0 until decoded.length).any {
                            !decoded[it].isWhitespace() && decoded[it] != '\u0085'
                        })
                        value.position(value.position() + size)
                    }
                    // Leftover bytes mean the declared count and byte length of the entry
                    // disagree.
                    require(!value.hasRemaining()) { "Incorrect packed value count/length" }
                }
            }
            return PackedLexiconFile(
                version = version,
                mapping = mapped,
                payloadStart = payloadStart,
                sections = sections,
                maximumCacheBytes = budget,
                validatedValues = validatedValues,
            )
        }

        private fun ByteBuffer.uint(): Long {
            require(remaining() >= UInt.SIZE_BYTES)
            // Masking widens the signed read to unsigned. For example, bytes ff ff ff ff give
            // 4294967295, not -1.
            return int.toLong() and 0xffff_ffffL
        }

        private fun ByteBuffer.sizedUtf8(decoder: CharsetDecoder): String {
            require(remaining() >= UShort.SIZE_BYTES)
            return decodeUtf8(this, short.toInt() and 0xffff, decoder)
        }

        private fun decodeUtf8(
            input: ByteBuffer,
            size: Int,
            decoder: CharsetDecoder,
        ): String {
            require(size <= input.remaining())
            // The slice shares the input's bytes but has its own position. Decoding advances only
            // the slice, so the input position is moved forward by size afterwards.
            val slice = input.slice().also { it.limit(size) }
            // reset() lets one decoder be reused for many strings.
            return decoder.reset().decode(slice).toString().also {
                input.position(input.position() + size)
            }
        }

        /**
         * REPORT makes malformed or unmappable bytes throw CharacterCodingException instead of
         * being replaced.
         */
        private fun strictDecoder(): CharsetDecoder =
            Charsets.UTF_8.newDecoder()
                .onMalformedInput(CodingErrorAction.REPORT)
                .onUnmappableCharacter(CodingErrorAction.REPORT)

        private fun fileDigest(file: File): String {
            val size = file.length()
            require(size in HEADER_BYTES.toLong()..(32L * 1024L * 1024L))
            val digest = MessageDigest.getInstance("SHA-256")
            var total = 0L
            file.inputStream().use { input ->
                val buffer = ByteArray(32 * 1024)
                while (true) {
                    val read = input.read(buffer)
                    if (read < 0) break
                    total += read
                    // The size is checked again while reading, so a file that grows after length()
                    // still cannot push the total past 32 MiB.
                    require(total <= 32L * 1024L * 1024L)
                    digest.update(buffer, 0, read)
                }
            }
            return digest.digest().hex()
        }

        /**
         * Each byte becomes two lowercase hex digits, for example 5 gives "05" and -1 gives "ff".
         * This matches the lowercased checksum read from the database.
         */
        private fun ByteArray.hex(): String = joinToString("") { byte ->
            (byte.toInt() and 0xff).toString(16).padStart(2, '0')
        }
    }
}
