/*
 * Stores one imported MediaPipe .task model in a directory and replaces it through a
 * crash-recoverable journal. prepareImport streams a caller-supplied input into a uniquely named
 * ".importing-" temporary file while hashing it with SHA-256, enforcing size and free-space
 * limits, then checks the file's ZIP structure before returning a PreparedLocalModel. commit,
 * recover and remove share one mutex and run on non-cancellable IO. commit moves the old model to
 * a backup, installs the temporary file and journals each step, so recover can later finish or
 * undo an interrupted install. A generation counter bumped by these mutations makes commit reject
 * models prepared before another change.
 */
package com.zenletra.ime

import java.io.BufferedOutputStream
import java.io.File
import java.io.InputStream
import java.io.RandomAccessFile
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.nio.file.AtomicMoveNotSupportedException
import java.nio.file.Files
import java.nio.file.StandardCopyOption
import java.security.MessageDigest
import java.util.Properties
import java.util.UUID
import java.util.concurrent.CancellationException
import java.util.concurrent.atomic.AtomicReference
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.InternalCoroutinesApi
import kotlinx.coroutines.Job
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.runInterruptible
import kotlinx.coroutines.withContext
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

/**
 * The size cap, free-space reserve, space probe and move function are constructor parameters with
 * defaults; every caller of move in this class first deletes or moves away the target.
 */
internal class LocalModelStore(
    internal val directory: File,
    private val maxModelBytes: Long = MAX_MODEL_BYTES,
    private val minimumFreeBytesAfterImport: Long = MINIMUM_FREE_BYTES_AFTER_IMPORT,
    private val availableBytes: () -> Long = directory::getUsableSpace,
    internal val move: (File, File) -> Unit = { source, target ->
        try {
            // The atomic attempt does not request replacement, which is why callers clear the
            // target beforehand.
            Files.move(source.toPath(), target.toPath(), StandardCopyOption.ATOMIC_MOVE)
        } catch (_: AtomicMoveNotSupportedException) {
            // Used when the file system cannot rename atomically; this move is not guaranteed
            // atomic.
            Files.move(source.toPath(), target.toPath(), StandardCopyOption.REPLACE_EXISTING)
        }
    },
) {
    // Bumped by commit, by recover when a journal was found, and by remove. prepareImport
    // snapshots it and commit refuses a model whose snapshot differs; it is volatile because
    // prepareImport reads it without the mutex.
    @Volatile
    internal var storeGeneration = 0L
    // Serialises commit, recover and remove; prepareImport never takes it, so an import can stream
    // while a mutation runs.
    private val mutationGate = Mutex()
    // Temporary files of imports still streaming or prepared but not yet committed or discarded;
    // cleanupStaleImportsLocked spares these. Every access synchronises on the set itself.
    internal val activeImports = mutableSetOf<File>()
    val modelFile: File
        get() = File(directory, MODEL_FILE_NAME)

    // The opt-in covers the onCancelling form of invokeOnCompletion used below. On success the
    // returned file stays registered in activeImports until the caller passes it to commit or
    // discard.
    @OptIn(InternalCoroutinesApi::class)
    suspend fun prepareImport(
        displayName: String,
        declaredSize: Long?,
        openInput: () -> InputStream,
        cancelled: () -> Boolean = { false },
        onProgress: (LocalModelImportProgress) -> Unit = {},
    ): PreparedLocalModel {
        // Holds the prepared model between the block finishing and withContext returning, because
        // withContext can still throw a cancellation after its block completed; the outer catch
        // then discards the orphaned file.
        val preparedRef = AtomicReference<PreparedLocalModel?>(null)
        return try {
            withContext(Dispatchers.IO) {
                validateImportName(displayName)
                // Zero, negative or oversized declared sizes fail before anything is written; a
                // null size skips this and the up-front space check.
                if (declaredSize != null && declaredSize !in 1..maxModelBytes) {
                    throw IllegalArgumentException("模型文件大小无效或超过 ${maxModelBytes.formatModelSize()}")
                }
                if (!directory.exists() && !directory.mkdirs()) error("无法创建模型存储目录")
                // Free space is sampled once; the per-chunk checks below compare against this
                // figure, not a fresh reading.
                val initialAvailableBytes = availableBytes()
                // Snapshot taken before copying, so a commit, recover or remove finishing during
                // the copy makes this model stale.
                val generation = storeGeneration
                declaredSize?.let { requireAvailableSpace(it, initialAvailableBytes) }
                // The random UUID keeps concurrent imports apart, and the prefix is what
                // cleanupStaleImportsLocked matches.
                val temporary = File(directory, ".importing-${UUID.randomUUID()}.task")
                // Set only once the model is built, so the finally block deregisters the file on
                // every failure path and leaves it registered on success.
                var published = false
                synchronized(activeImports) { activeImports.add(temporary) }
                try {
                    val digest = MessageDigest.getInstance("SHA-256")
                    var total = 0L
                    var nextProgressBytes = 0L
                    var consecutiveZeroReads = 0
                    // Opening may block; runInterruptible interrupts the thread if the coroutine
                    // is cancelled meanwhile.
                    val source = runInterruptible { openInput() }
                    // Closing the stream unblocks a pending read once the import is cancelled.
                    val closeOnCancel = currentCoroutineContext()[Job]?.invokeOnCompletion(
                        onCancelling = true,
                        invokeImmediately = true,
                    ) { cause ->
                        if (cause is CancellationException) runCatching { source.close() }
                    }
                    try {
                        source.use { input ->
                            BufferedOutputStream(temporary.outputStream()).use { output ->
                                val buffer = ByteArray(COPY_BUFFER_BYTES)
                                while (true) {
                                    // Both the coroutine and the caller's own flag are polled
                                    // before every read, so cancellation is noticed within one 64
                                    // KiB buffer.
                                    currentCoroutineContext().ensureActive()
                                    if (cancelled()) throw LocalModelImportCancelledException()
                                    val count = input.read(buffer)
                                    if (count < 0) break
                                    // A read of 0 bytes is retried, but more than MAX_ZERO_READS
                                    // in a row abort the import; any positive read resets the
                                    // count.
                                    if (count == 0) {
                                        if (++consecutiveZeroReads > MAX_ZERO_READS) error("模型文件读取停滞，请重试")
                                        continue
                                    }
                                    consecutiveZeroReads = 0
                                    total += count
                                    // Checked on the running total, so a stream without a declared
                                    // size, or with a wrong one, stops as soon as it crosses the
                                    // cap.
                                    if (total > maxModelBytes) {
                                        throw IllegalArgumentException("模型文件超过 ${maxModelBytes.formatModelSize()} 上限")
                                    }
                                    // Rechecked as the total grows; with the default 256 MiB
                                    // reserve, reaching 1 GiB copied needs 2.25 GiB to have been
                                    // free at the start.
                                    requireAvailableSpace(total, initialAvailableBytes)
                                    output.write(buffer, 0, count)
                                    digest.update(buffer, 0, count)
                                    // The first chunk always reports; later reports wait until the
                                    // total passes the last reported total plus 1 MiB, e.g. 65536,
                                    // then nothing until 1114112.
                                    if (total >= nextProgressBytes) {
                                        onProgress(LocalModelImportProgress(total, declaredSize))
                                        nextProgressBytes = total + PROGRESS_INTERVAL_BYTES
                                    }
                                }
                                output.flush()
                            }
                        }
                    } finally {
                        // Detaches the cancel handler whatever way the copy ended, so it does not
                        // outlive the stream.
                        closeOnCancel?.dispose()
                    }
                    // Catches a cancellation whose closing of the stream could have ended the loop
                    // like a normal end of data.
                    currentCoroutineContext().ensureActive()
                    if (total <= 0L) throw IllegalArgumentException("模型文件为空")
                    // With a declared size, a short or overlong stream is rejected even if it is
                    // otherwise a valid task file.
                    declaredSize?.let {
                        if (total != it) throw IllegalArgumentException("模型文件读取不完整，请重新导入")
                    }
                    // Runs only after the file is complete and flushed, since the check reads the
                    // directory from the end of the file.
                    validateMediaPipeTask(temporary)
                    // Without a declared size the final report uses the copied total as its
                    // expected size.
                    onProgress(LocalModelImportProgress(total, declaredSize ?: total))
                    // The display name keeps only the text after the last '/', drops control
                    // characters and is cut to 120 characters; the revision is the lowercase hex
                    // SHA-256 of exactly the bytes written, 64 characters.
                    val prepared = PreparedLocalModel(
                        file = temporary,
                        descriptor = LocalModelDescriptor(
                            displayName = displayName.trim().substringAfterLast('/').filterNot(Char::isISOControl).take(120),
                            sizeBytes = total,
                            revision = digest.digest().joinToString("") { "%02x".format(it) },
                        ),
                        storeGeneration = generation,
                    )
                    published = true
                    preparedRef.set(prepared)
                    prepared
                } catch (failure: Throwable) {
                    // Deletes the partial or rejected file; deregistration is left to the finally
                    // block.
                    temporary.delete()
                    throw failure
                } finally {
                    if (!published) synchronized(activeImports) { activeImports.remove(temporary) }
                }
            }.also { preparedRef.compareAndSet(it, null) }
        } catch (failure: Throwable) {
            // Reached when the IO block failed, or when it succeeded but withContext threw
            // afterwards; only the latter leaves a model here to discard.
            preparedRef.getAndSet(null)?.let(::discard)
            throw failure
        }
    }

    // Installs a prepared model as modelFile, then calls updateDescriptor; any failure, including
    // one from updateDescriptor, rolls the files back to the previous model and rethrows.
    suspend fun commit(
        model: PreparedLocalModel,
        previousDescriptor: LocalModelDescriptor?,
        updateDescriptor: suspend (LocalModelDescriptor) -> Unit,
    ) {
        // A caller already cancelled fails here, before the lock; once inside NonCancellable the
        // transaction runs to completion or rollback.
        currentCoroutineContext().ensureActive()
        mutationGate.withLock {
            withContext(NonCancellable + Dispatchers.IO) {
                // Rejects a model prepared before a commit, recover or remove that has since
                // completed.
                check(model.storeGeneration == storeGeneration) { "模型存储已变化" }
                check(model.file.parentFile == directory && model.file.isFile) { "导入的模型文件不存在" }
                // previousRevision comes from the caller's descriptor, while hadPrevious reflects
                // whether a model file is actually on disk.
                var journal = InstallJournal(
                    phase = InstallPhase.INITIAL,
                    preparedName = model.file.name,
                    previousRevision = previousDescriptor?.revision.orEmpty(),
                    newRevision = model.descriptor.revision,
                    hadPrevious = modelFile.exists(),
                )
                try {
                    // Clears a leftover backup so the move below has a free target.
                    backupFile.delete()
                    // The journal is written before any move, so a crash at any later step leaves
                    // recover a record to act on.
                    writeJournal(journal)
                    if (journal.hadPrevious) move(modelFile, backupFile)
                    journal = journal.copy(phase = InstallPhase.BACKED_UP)
                    writeJournal(journal)
                    // The prepared file becomes the model by a move, so no temporary copy remains
                    // on success.
                    move(model.file, modelFile)
                    journal = journal.copy(phase = InstallPhase.MODEL_INSTALLED)
                    writeJournal(journal)
                    // Called only after MODEL_INSTALLED is journalled; recover keeps the new model
                    // only if this descriptor was persisted.
                    updateDescriptor(model.descriptor)
                } catch (failure: Throwable) {
                    try {
                        // A rollback failure is attached to the original failure instead of
                        // replacing it.
                        restorePreviousModel(journal)
                    } catch (recoveryFailure: Throwable) {
                        failure.addSuppressed(recoveryFailure)
                    }
                    synchronized(activeImports) { activeImports.remove(model.file) }
                    throw failure
                }
                // Drops backup and journal, then invalidates older prepared models, then sweeps
                // leftover temporary files now that this one is deregistered.
                finishCommittedTransaction()
                storeGeneration++
                synchronized(activeImports) { activeImports.remove(model.file) }
                cleanupStaleImportsLocked()
            }
        }
    }

    // Resolves any interrupted install using the descriptor the caller actually persisted; remove
    // refuses to run until this has cleared the backup and journal.
    suspend fun recover(persistedDescriptor: LocalModelDescriptor?) {
        mutationGate.withLock {
            withContext(NonCancellable + Dispatchers.IO) {
                // A temporary journal was never renamed into place, so it is not treated as a
                // record.
                journalTemporaryFile.delete()
                if (journalFile.exists()) {
                    // An unreadable or incomplete journal throws here and leaves the backup and
                    // journal in place.
                    val journal = readJournal()
                    // Keep the installed model only if its descriptor was already persisted.
                    if (journal.phase == InstallPhase.MODEL_INSTALLED &&
                        persistedDescriptor?.revision == journal.newRevision
                    ) {
                        finishCommittedTransaction()
                    } else {
                        restorePreviousModel(journal)
                    }
                    // Bumped only when a transaction was resolved, invalidating models prepared
                    // before the interruption.
                    storeGeneration++
                }
                // Also runs when no journal exists, deleting temporary files no live import has
                // registered.
                cleanupStaleImportsLocked()
            }
        }
    }

    // Deletes a prepared model that will not be committed and deregisters it; it neither takes the
    // mutex nor checks the generation.
    fun discard(prepared: PreparedLocalModel) {
        prepared.file.delete()
        synchronized(activeImports) { activeImports.remove(prepared.file) }
    }

    // Returns true only if a model file existed and was deleted; clearDescriptor runs in either
    // case.
    suspend fun remove(clearDescriptor: suspend () -> Unit = {}): Boolean {
        return mutationGate.withLock {
            withContext(NonCancellable + Dispatchers.IO) {
                // Refuses while a backup or journal remains, that is, until recover has resolved
                // an interrupted install.
                check(
                    !File(directory, BACKUP_FILE_NAME).exists() &&
                        !File(directory, JOURNAL_FILE_NAME).exists(),
                ) { "模型事务未恢复，无法删除" }
                val removed = modelFile.exists()
                check(!removed || modelFile.delete()) { "无法删除本地模型文件" }
                // Bumped even when no file existed, so no model prepared earlier can still be
                // committed.
                storeGeneration++
                clearDescriptor()
                cleanupStaleImportsLocked()
                removed
            }
        }
    }

    // Undoes an install at any phase, ignoring the phase field. With a previous model, the backup
    // is moved back only if it exists; otherwise modelFile is left as it is. Without one, whatever
    // is at modelFile is deleted. The prepared file, backup and journal are then removed, the
    // journal last so an interruption can be replayed.
    internal fun restorePreviousModel(transaction: InstallJournal) {
        if (transaction.hadPrevious) {
            if (backupFile.exists()) {
                // Clears the target first because the atomic move does not request replacement.
                modelFile.delete()
                move(backupFile, modelFile)
            }
        } else {
            modelFile.delete()
        }
        File(directory, transaction.preparedName).delete()
        backupFile.delete()
        journalFile.delete()
    }

    // The backup goes before the journal, so the journal is the last trace of the transaction to
    // disappear.
    internal fun finishCommittedTransaction() {
        backupFile.delete()
        journalFile.delete()
    }

    // Each caller in this class holds mutationGate. The active set is copied under its own lock so
    // the directory scan runs without it; a null listing deletes nothing.
    internal fun cleanupStaleImportsLocked() {
        val active = synchronized(activeImports) { activeImports.toSet() }
        directory.listFiles()
            ?.filter { it.name.startsWith(".importing-") && it !in active }
            ?.forEach(File::delete)
    }

    // Requires the initial free space to cover twice the incoming bytes plus the reserve; e.g. 500
    // MiB with the 256 MiB default needs 1256 MiB. The exact arithmetic throws on overflow instead
    // of wrapping.
    private fun requireAvailableSpace(incomingBytes: Long, initialAvailableBytes: Long) {
        val required = Math.addExact(Math.multiplyExact(incomingBytes, 2L), minimumFreeBytesAfterImport)
        require(initialAvailableBytes >= required) {
            "存储空间不足，需要至少 ${required.formatModelSize()} 可用空间"
        }
    }

    // Case-insensitive check on the trimmed name: " Model.TASK " passes, "model.tflite" does not.
    private fun validateImportName(name: String) {
        val lower = name.trim().lowercase()
        require(lower.isNotBlank()) { "无法读取模型文件名" }
        require(SUPPORTED_EXTENSIONS.any(lower::endsWith)) {
            "请选择兼容的 ${SUPPORTED_EXTENSIONS.joinToString(" / ")} 模型文件"
        }
    }

    // Accepts only a file that starts with TASK_SIGNATURE and holds a single-volume, uncompressed
    // ZIP directory with the required entries. Any non-IllegalArgumentException failure, including
    // IO errors, overflow and error() calls, is rewrapped so callers see one exception type.
    private fun validateMediaPipeTask(file: File) {
        try {
            RandomAccessFile(file, "r").use { input ->
                val header = ByteArray(TASK_SIGNATURE.size)
                require(input.read(header) == header.size && header.contentEquals(TASK_SIGNATURE)) {
                    "模型不是有效的 MediaPipe .task 文件"
                }
                val directory = readTaskDirectory(input)
                // The lower bound is the number of required entry names.
                require(directory.entryCount in REQUIRED_TASK_ENTRIES.size..MAX_TASK_ENTRIES) {
                    "模型容器条目数量异常"
                }
                // Archive offsets may be relative to the ZIP data that follows the preamble.
                val central = listOf(0L, TASK_PREAMBLE_BYTES.toLong()).asSequence()
                    .map { adjustment -> directory.centralOffset + adjustment to adjustment }
                    .firstOrNull { (offset, _) ->
                        offset >= TASK_PREAMBLE_BYTES &&
                            directory.centralSize + offset == directory.endOffset &&
                            input.signatureAt(offset) == ZIP_CENTRAL_HEADER_SIGNATURE
                    } ?: error("模型中央目录偏移无效")
                // The chosen candidate must start past the preamble, end exactly at the end record
                // and carry the central header signature; e.g. stored offset 96, centralSize 200,
                // end record at 300 fails unadjusted and passes with +4. The same adjustment then
                // shifts every local header offset.
                validateTaskCentralDirectory(input, directory, central.first, central.second)
            }
        } catch (failure: Throwable) {
            if (failure is IllegalArgumentException) throw failure
            throw IllegalArgumentException("模型不是有效的 MediaPipe .task 文件", failure)
        }
    }

    // Values from the ZIP end record; endOffset is that record's absolute position in the file.
    private data class TaskDirectory(
        val entryCount: Int,
        val centralSize: Long,
        val centralOffset: Long,
        val endOffset: Long,
    )

    // Span of one entry from its local header to the end of its data, used to detect overlap.
    private data class TaskEntryRange(
        val start: Long,
        val end: Long,
    )

    // Searches the last 22 + 65535 bytes backwards and takes the first end signature whose comment
    // length makes the record end exactly at end of file. A file shorter than 22 bytes yields no
    // candidate and fails.
    private fun readTaskDirectory(input: RandomAccessFile): TaskDirectory {
        val tailSize = minOf(input.length(), MAX_ZIP_END_SEARCH_BYTES.toLong()).toInt()
        val tailStart = input.length() - tailSize
        val tail = ByteArray(tailSize).also {
            input.seek(tailStart)
            input.readFully(it)
        }
        /**
         * Starts where a full 22-byte record last fits, e.g. offset 978 in a 1000-byte tail
         * without a comment.
         */
        for (offset in tailSize - ZIP_END_MIN_BYTES downTo 0) {
            if (littleEndianUInt(tail, offset) != ZIP_END_SIGNATURE) continue
            val buffer = ByteBuffer.wrap(tail).order(ByteOrder.LITTLE_ENDIAN)
            val commentLength = buffer.unsignedShort(offset + 20)
            // Skips signature bytes that occur by chance inside data or a comment.
            if (offset + ZIP_END_MIN_BYTES + commentLength != tailSize) continue
            // Both disk-number fields must be zero.
            require(buffer.unsignedShort(offset + 4) == 0 && buffer.unsignedShort(offset + 6) == 0) {
                "模型容器不支持分卷 ZIP"
            }
            // The entries on this disk must equal the total entry count.
            val entryCount = buffer.unsignedShort(offset + 8)
            require(entryCount == buffer.unsignedShort(offset + 10)) { "模型容器目录不完整" }
            return TaskDirectory(
                entryCount = entryCount,
                centralSize = buffer.unsignedInt(offset + 12),
                centralOffset = buffer.unsignedInt(offset + 16),
                endOffset = tailStart + offset,
            )
        }
        error("模型缺少 ZIP 中央目录")
    }

    // Walks each central entry in order, checks its fields and name, visits its local header and
    // returns to the directory. The walk must end exactly at the end record, each required name
    // must appear once, and entry ranges must not overlap, the first starting right after the
    // preamble.
    private fun validateTaskCentralDirectory(
        input: RandomAccessFile,
        directory: TaskDirectory,
        centralOffset: Long,
        offsetAdjustment: Long,
    ) {
        input.seek(centralOffset)
        val centralEnd = centralOffset + directory.centralSize
        val names = HashSet<String>(directory.entryCount)
        val requiredCounts = REQUIRED_TASK_ENTRIES.associateWith { 0 }.toMutableMap()
        val ranges = ArrayList<TaskEntryRange>(directory.entryCount)
        var uncompressedBytes = 0L
        repeat(directory.entryCount) {
            require(input.readUnsignedIntLe() == ZIP_CENTRAL_HEADER_SIGNATURE) { "模型中央目录条目无效" }
            // Version fields are read only to advance the pointer.
            input.readUnsignedShortLe()
            input.readUnsignedShortLe()
            val flags = input.readUnsignedShortLe()
            val method = input.readUnsignedShortLe()
            // Skips the modification time and date.
            input.skipBytes(4)
            val crc32 = input.readUnsignedIntLe()
            val compressedSize = input.readUnsignedIntLe()
            val size = input.readUnsignedIntLe()
            val nameLength = input.readUnsignedShortLe()
            val extraLength = input.readUnsignedShortLe()
            val commentLength = input.readUnsignedShortLe()
            val diskStart = input.readUnsignedShortLe()
            // Skips the internal and external attribute fields.
            input.skipBytes(6)
            val localOffset = input.readUnsignedIntLe()
            // Checked before reading the name, so variable-length fields cannot run past the
            // directory's declared end.
            require(input.filePointer + nameLength + extraLength + commentLength <= centralEnd) {
                "模型中央目录长度无效"
            }
            require(nameLength in 1..MAX_TASK_ENTRY_NAME_CHARS) { "模型容器条目名称异常" }
            val nameBytes = ByteArray(nameLength)
            input.readFully(nameBytes)
            val name = String(nameBytes, Charsets.UTF_8)
            // Re-encoding rejects names with invalid UTF-8, which decoding would otherwise replace
            // silently.
            val canonicalNameBytes = name.toByteArray(Charsets.UTF_8)
            // Rejects directory entries, control characters, backslashes and any name already
            // seen.
            require(
                canonicalNameBytes.contentEquals(nameBytes) &&
                    !name.endsWith('/') &&
                    name.none { it.isISOControl() || it == '\\' } &&
                    names.add(name),
            ) { "模型容器包含重复或异常条目" }
            input.skipBytes(extraLength + commentLength)
            // The entry must start on disk 0, and no flag bit outside ZIP_ALLOWED_FLAGS may be
            // set.
            require(diskStart == 0 && flags and ZIP_ALLOWED_FLAGS.inv() == 0) {
                "模型 ZIP 标志不受支持"
            }
            // Entries must be stored, non-empty and uncompressed; a size of ZIP_UINT_MAX, the
            // value ZIP uses to defer to ZIP64 fields, is rejected.
            require(
                method == ZIP_STORED_METHOD &&
                    size > 0L &&
                    compressedSize == size &&
                    size != ZIP_UINT_MAX,
            ) { "模型容器必须使用非空、未压缩的 MediaPipe 数据" }
            // Running sum of declared sizes; it may exceed neither maxModelBytes nor the file's
            // own length.
            uncompressedBytes = Math.addExact(uncompressedBytes, size)
            require(uncompressedBytes <= maxModelBytes && uncompressedBytes <= input.length()) {
                "模型容器声明的大小无效"
            }
            // Saved because validateTaskLocalHeader seeks elsewhere; the seek below resumes the
            // walk.
            val centralCursor = input.filePointer
            ranges += validateTaskLocalHeader(
                input = input,
                localOffset = Math.addExact(localOffset, offsetAdjustment),
                centralOffset = centralOffset,
                expectedName = name,
                expectedFlags = flags,
                expectedMethod = method,
                expectedCrc = crc32,
                expectedCompressedSize = compressedSize,
                expectedSize = size,
            )
            input.seek(centralCursor)
            // Names outside the required set are allowed but not counted.
            if (name in requiredCounts) requiredCounts[name] = requiredCounts.getValue(name) + 1
        }
        // The walk must consume exactly centralSize bytes and stop at the end record.
        require(input.filePointer == centralEnd && centralEnd == directory.endOffset) {
            "模型中央目录大小无效"
        }
        // Because names are unique, this amounts to each required name being present.
        require(requiredCounts.values.all { it == 1 }) { "模型缺少 MediaPipe 推理数据或分词器" }
        // Directory order need not match data order; after sorting by start, gaps are allowed but
        // overlap is not.
        val sorted = ranges.sortedBy { it.start }
        require(
            sorted.firstOrNull()?.start == TASK_PREAMBLE_BYTES.toLong() &&
                sorted.zipWithNext().all { (previous, next) -> previous.end <= next.start },
        ) { "模型条目偏移重叠或无效" }
    }

    // Reads the local header at localOffset, requires every field it repeats to match the central
    // entry, and returns its span, which must end before the central directory.
    private fun validateTaskLocalHeader(
        input: RandomAccessFile,
        localOffset: Long,
        centralOffset: Long,
        expectedName: String,
        expectedFlags: Int,
        expectedMethod: Int,
        expectedCrc: Long,
        expectedCompressedSize: Long,
        expectedSize: Long,
    ): TaskEntryRange {
        // Local data must lie between the preamble and the central directory.
        require(localOffset >= TASK_PREAMBLE_BYTES && localOffset < centralOffset) {
            "模型本地条目偏移无效"
        }
        input.seek(localOffset)
        require(input.readUnsignedIntLe() == ZIP_LOCAL_HEADER_SIGNATURE) { "模型本地条目无效" }
        // Version needed, read only to advance.
        input.readUnsignedShortLe()
        val flags = input.readUnsignedShortLe()
        val method = input.readUnsignedShortLe()
        // Modification time and date, not compared.
        input.skipBytes(4)
        val crc32 = input.readUnsignedIntLe()
        val compressedSize = input.readUnsignedIntLe()
        val size = input.readUnsignedIntLe()
        val nameLength = input.readUnsignedShortLe()
        val extraLength = input.readUnsignedShortLe()
        require(nameLength in 1..MAX_TASK_ENTRY_NAME_CHARS) { "模型本地条目名称异常" }
        val name = ByteArray(nameLength).also(input::readFully).toString(Charsets.UTF_8)
        require(
            name == expectedName &&
                flags == expectedFlags &&
                method == expectedMethod &&
                crc32 == expectedCrc &&
                compressedSize == expectedCompressedSize &&
                size == expectedSize,
        ) { "模型本地条目与中央目录不一致" }
        // Data follows the name and the local extra field, whose length can differ from the
        // central one; e.g. a header at 4 with a 20-byte name, no extra and 1000 data bytes spans
        // 4 to 1054.
        val entryEnd = Math.addExact(
            Math.addExact(input.filePointer, extraLength.toLong()),
            compressedSize,
        )
        require(entryEnd <= centralOffset) { "模型条目数据越界" }
        return TaskEntryRange(localOffset, entryEnd)
    }

    // Reads four bytes at offset and restores the position; an offset outside the file gives -1,
    // which matches no signature.
    private fun RandomAccessFile.signatureAt(offset: Long): Long {
        if (offset < 0L || offset + 4L > length()) return -1L
        val previous = filePointer
        return try {
            seek(offset)
            readUnsignedIntLe()
        } finally {
            seek(previous)
        }
    }

    // A -1 from read means the file ended early; the low byte comes first.
    private fun RandomAccessFile.readUnsignedShortLe(): Int {
        val low = read()
        val high = read()
        require(low >= 0 && high >= 0) { "模型 ZIP 数据截断" }
        return low or (high shl 8)
    }

    // Low half first, giving a value from 0 to ZIP_UINT_MAX.
    private fun RandomAccessFile.readUnsignedIntLe(): Long =
        readUnsignedShortLe().toLong() or (readUnsignedShortLe().toLong() shl 16)

    // Masks the signed Int to its unsigned 32-bit value.
    private fun littleEndianUInt(bytes: ByteArray, offset: Int): Long =
        ByteBuffer.wrap(bytes, offset, Int.SIZE_BYTES)
            .order(ByteOrder.LITTLE_ENDIAN)
            .getInt()
            .toLong() and ZIP_UINT_MAX

    private fun ByteBuffer.unsignedShort(offset: Int): Int = getShort(offset).toInt() and 0xffff

    private fun ByteBuffer.unsignedInt(offset: Int): Long = getInt(offset).toLong() and ZIP_UINT_MAX

    // On-disk record of a commit in progress; preparedName is a bare file name resolved against
    // directory, and previousRevision is empty when there was none.
    internal data class InstallJournal(
        val phase: InstallPhase,
        val preparedName: String,
        val previousRevision: String,
        val newRevision: String,
        val hadPrevious: Boolean,
    )

    // Phases in the order commit reaches them; recover treats only MODEL_INSTALLED specially.
    internal enum class InstallPhase {
        INITIAL,
        BACKED_UP,
        MODEL_INSTALLED,
    }

    // Writes a temporary file, syncs it to the device and moves it over the journal, so with an
    // atomic move the journal is never a partly written file.
    internal fun writeJournal(journal: InstallJournal) {
        val properties = Properties().apply {
            setProperty("phase", journal.phase.name)
            setProperty("prepared", journal.preparedName)
            setProperty("previousRevision", journal.previousRevision)
            setProperty("newRevision", journal.newRevision)
            setProperty("hadPrevious", journal.hadPrevious.toString())
        }
        journalTemporaryFile.outputStream().use { output ->
            properties.store(output, null)
            output.fd.sync()
        }
        atomicMoveReplacing(journalTemporaryFile, journalFile)
    }

    // A missing phase, prepared name or new revision throws; hadPrevious must read exactly true or
    // false, and a missing previousRevision becomes empty.
    internal fun readJournal(): InstallJournal {
        val properties = Properties().apply {
            journalFile.inputStream().use { load(it) }
        }
        return InstallJournal(
            phase = InstallPhase.valueOf(checkNotNull(properties.getProperty("phase"))),
            preparedName = checkNotNull(properties.getProperty("prepared")),
            previousRevision = properties.getProperty("previousRevision").orEmpty(),
            newRevision = checkNotNull(properties.getProperty("newRevision")),
            hadPrevious = properties.getProperty("hadPrevious").toBooleanStrict(),
        )
    }

    internal val journalFile: File
        get() = File(directory, JOURNAL_FILE_NAME)
    // Staging file for writeJournal; recover deletes any leftover.
    internal val journalTemporaryFile: File
        get() = File(directory, "$JOURNAL_FILE_NAME.tmp")
    internal val backupFile: File
        get() = File(directory, BACKUP_FILE_NAME)

    private companion object {
        const val MODEL_FILE_NAME = "model.task"
        // 4 GiB, the default cap on both the streamed size and the summed entry sizes.
        const val MAX_MODEL_BYTES = 4L * 1024L * 1024L * 1024L
        const val MINIMUM_FREE_BYTES_AFTER_IMPORT = 256L * 1024L * 1024L
        const val MAX_TASK_ENTRIES = 32
        const val MAX_TASK_ENTRY_NAME_CHARS = 128
        // Validation requires the first entry to start exactly this many bytes into the file.
        const val TASK_PREAMBLE_BYTES = Int.SIZE_BYTES
        const val COPY_BUFFER_BYTES = 64 * 1024
        const val PROGRESS_INTERVAL_BYTES = 1L * 1024L * 1024L
        const val MAX_ZERO_READS = 32
        const val BACKUP_FILE_NAME = ".model-backup.task"
        const val JOURNAL_FILE_NAME = ".install-journal"
        val SUPPORTED_EXTENSIONS = listOf(".task")
        val REQUIRED_TASK_ENTRIES = setOf("TF_LITE_PREFILL_DECODE", "TOKENIZER_MODEL", "METADATA")
        val TASK_SIGNATURE = byteArrayOf(0, 0, 0, 0, 0x50, 0x4b, 0x03, 0x04)
        const val ZIP_END_SIGNATURE = 0x06054b50L
        const val ZIP_CENTRAL_HEADER_SIGNATURE = 0x02014b50L
        const val ZIP_LOCAL_HEADER_SIGNATURE = 0x04034b50L
        const val ZIP_ALLOWED_FLAGS = 0x0800
        const val ZIP_STORED_METHOD = 0
        const val ZIP_END_MIN_BYTES = 22
        // The end record's fixed size plus the longest comment a 16-bit length allows.
        const val MAX_ZIP_END_SEARCH_BYTES = ZIP_END_MIN_BYTES + 0xffff
        // Largest unsigned 32-bit value.
        const val ZIP_UINT_MAX = 0xffff_ffffL
    }
}

/** Moves source onto destination, replacing it; falls back to a plain move where atomic moves are unsupported. */
internal fun atomicMoveReplacing(source: File, destination: File) {
    // Creates a missing parent directory and fails if it cannot.
    destination.parentFile?.let { parent ->
        check(parent.exists() || parent.mkdirs()) { "无法创建模型存储目录" } }
    try {
        Files.move(source.toPath(), destination.toPath(),
            StandardCopyOption.ATOMIC_MOVE, StandardCopyOption.REPLACE_EXISTING)
    } catch (_: AtomicMoveNotSupportedException) {
        Files.move(source.toPath(), destination.toPath(), StandardCopyOption.REPLACE_EXISTING)
    }
}

/**
 * Picks the largest binary unit that fits: 1023 gives "1023 B", 1536 gives "1.5 KB", 4 GiB gives
 * "4.00 GB". String.format uses the default locale, so the decimal separator can vary.
 */
fun Long.formatModelSize(): String {
    val bytes = this
    return when {
        bytes >= 1024L * 1024L * 1024L -> String.format("%.2f GB", bytes.toDouble() / (1024L * 1024L * 1024L))
        bytes >= 1024L * 1024L -> String.format("%.1f MB", bytes.toDouble() / (1024L * 1024L))
        bytes >= 1024L -> String.format("%.1f KB", bytes.toDouble() / 1024L)
        else -> "$bytes B"
    }
}
