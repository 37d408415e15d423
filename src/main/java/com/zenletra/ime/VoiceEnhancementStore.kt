/*
 * Keeps a fixed set of voice model files in a private directory, downloading them into a "pending"
 * folder and then swapping that folder in for "installed" as one atomic rename. A "verified"
 * marker lists each artifact's name, size and hash. isInstalled checks only that marker and the
 * file sizes, so it is cheap. withVerifiedArtifactFiles and clearUnverifiedBundle also rehash
 * every file. All directory changes and reads hold one lock shared by every instance, so a reader
 * never sees a swap halfway through.
 */
package com.zenletra.ime

import android.content.Context
import java.io.File
import java.nio.file.Files
import java.nio.file.NoSuchFileException
import java.nio.file.StandardCopyOption
import java.nio.file.attribute.BasicFileAttributes
import java.util.logging.Level
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.sync.Mutex

open class VoiceEnhancementStore(
    val directory: File,
    private val artifacts: List<VoiceModelArtifact> = VOICE_ENHANCEMENT_ARTIFACTS,
    private val verificationHash: (File) -> String = File::voiceModelFileSha256,
) {
    init {
        require(artifacts.isNotEmpty())
        // Rejects duplicate names, since each artifact maps to one file and one marker line.
        require(artifacts.map(VoiceModelArtifact::name).distinct().size == artifacts.size)
        artifacts.forEach { artifact ->
            require(Regex("[A-Za-z0-9][A-Za-z0-9_.-]*").matches(artifact.name))
            require(artifact.bytes > 0)
            // Hashes are compared as exact strings, so only lowercase hex is accepted.
            require(Regex("[0-9a-f]{64}").matches(artifact.sha256))
        }
    }

    val installed get() = File(directory, "installed")
    private val pending get() = File(directory, "pending")
    private val retired get() = File(directory, "retired")
    /**
     * Builds one line per artifact in list order, for example "tokens.txt:<bytes>:<sha256>". Any
     * change to the artifact list therefore invalidates an existing install.
     */
    private val marker get() =
        artifacts.joinToString("\n") { "${it.name}:${it.bytes}:${it.sha256}" }

    fun isInstalled(): Boolean = synchronized(fileGate) {
        runCatching {
            val verified = File(installed, "verified").takeIf(File::isFile)?.readText()
            verified == marker && artifacts.all { artifact ->
                val file = File(installed, artifact.name)
                file.isFile && file.length() == artifact.bytes
            }
        }.getOrDefault(false)
    }

    suspend fun install(
        open: suspend (VoiceModelArtifact, Long) -> VoiceModelResponse,
        progress: suspend (Long, Long) -> Unit = { _, _ -> },
    ) {
        if (isInstalled()) return
        if (!pending.exists() && !pending.mkdirs()) {
            error("无法创建语音模型目录")
        }
        // The free-space check subtracts bytes that are already downloaded. For example, with
        // required = 133,554,432 and 40,000,000 bytes in pending, only 93,554,432 more must be
        // free. The message rounds up to whole MB: (133,554,432 + 999,999) / 1,000,000 = 134.
        val total = artifacts.sumOf(VoiceModelArtifact::bytes)
        // Keep 32 MiB of headroom beyond the bundle; partial downloads already on disk count towards it.
        val required = 33_554_432L + total
        val reserve =
            required - pending.walkTopDown().filter(File::isFile)
                .sumOf { it.length() }
        if (directory.usableSpace < reserve) {
            error("存储空间不足，请预留至少${(required + 999_999) / 1_000_000} MB")
        }
        var completed = 0L
        artifacts.forEach { artifact ->
            currentCoroutineContext().ensureActive()
            // The finished file is ".part" renamed, and a missing file reports length 0, so a
            // fresh artifact requests offset 0.
            val file = File(pending, artifact.name)
            val partial = File(pending, "${artifact.name}.part")
            if (file.isFile && file.length() == artifact.bytes &&
                updateFileSha256(file) == artifact.sha256
            ) {
                completed += artifact.bytes
                progress(completed, total)
                return@forEach
            }
            // The finished file failed its size or hash check, so it is removed before the partial
            // is looked at.
            file.delete()
            if (partial.length() == artifact.bytes &&
                updateFileSha256(partial) == artifact.sha256
            ) {
                check(partial.renameTo(file))
                completed += artifact.bytes
                return@forEach
            }
            // A partial at full size or larger with a wrong hash cannot be resumed, so it is
            // dropped and the download restarts from 0.
            if (partial.length() >= artifact.bytes) partial.delete()
            val response = try {
                open(artifact, partial.length())
            } catch (e: UpdateHttpException) {
                // The server rejected the resume range; restart the download from scratch.
                if (e.status == 416 && partial.exists()) {
                    partial.delete()
                    open(artifact, 0L)
                } else {
                    throw e
                }
            }
            response.use {
                // The server may resume at or before the local length, never beyond it. The
                // reported total must equal the artifact size, otherwise the bytes would not line
                // up.
                if (it.total != artifact.bytes || it.offset !in 0..partial.length()) {
                    error("语音模型响应大小无效")
                }
                streamVerifiedUpdate(
                    input = it.input,
                    partial = partial,
                    destination = file,
                    expectedSha256 = artifact.sha256,
                    contentLength = artifact.bytes,
                    maxBytes = artifact.bytes,
                    resumeOffset = it.offset,
                    retainPartial = true,
                ) { transferred, _ -> progress(completed + transferred, total) }
                completed += artifact.bytes
            }
        }
        // Captured here because suspend calls such as currentCoroutineContext are not allowed
        // inside the synchronized block.
        val context = currentCoroutineContext()
        synchronized(fileGate) {
            context.ensureActive()
            // The marker is written into pending so that it moves into place together with the
            // files.
            File(pending, "verified").writeText(marker)
            if (retired.exists() && !retired.deleteRecursively()) error("无法清理旧语音模型")
            // ATOMIC_MOVE throws instead of falling back to a copy, so "installed" is never left
            // half-written.
            if (installed.exists()) Files.move(
                installed.toPath(),
                retired.toPath(),
                StandardCopyOption.ATOMIC_MOVE,
            )
            try {
                Files.move(
                    pending.toPath(),
                    installed.toPath(),
                    StandardCopyOption.ATOMIC_MOVE,
                )
            } catch (e: Exception) {
                // Restore the previous bundle if the swap failed.
                if (retired.exists() && !installed.exists()) {
                    try {
                        Files.move(
                            retired.toPath(),
                            installed.toPath(),
                            StandardCopyOption.ATOMIC_MOVE,
                        )
                    } catch (suppressed: Exception) {
                        e.addSuppressed(suppressed)
                    }
                }
                throw e
            }
            // Any failure here is ignored. A leftover "retired" folder is cleared by the next
            // install or by clearUnverifiedBundle.
            retired.deleteRecursively()
        }
        progress(total, total)
    }

    fun remove() = synchronized(fileGate) {
        if (installed.exists() && !installed.deleteRecursively()) error("无法删除语音模型")
        if (pending.exists() && !pending.deleteRecursively()) error("无法清理下载文件")
        if (retired.exists() && !retired.deleteRecursively()) error("无法清理旧语音模型")
    }

    /**
     * Hashes the installed files, and if they match, repairs a missing or stale marker. It always
     * clears pending and retired. It returns true when the bundle failed verification and was
     * deleted, which includes the case where nothing was installed, since missing files count as a
     * failure.
     */
    fun clearUnverifiedBundle(): Boolean = synchronized(fileGate) {
        val artifactsVerified = installedArtifactHashesMatch()
        if (artifactsVerified && File(installed, "verified").readTextOrNull() != marker) {
            File(installed, "verified").writeText(marker)
        }
        if (pending.exists() && !pending.deleteRecursively()) error("无法清理下载文件")
        if (retired.exists() && !retired.deleteRecursively()) error("无法清理旧语音模型")
        if (!artifactsVerified && installed.exists() && !installed.deleteRecursively()) {
            error("无法清理损坏语音模型")
        }
        !artifactsVerified
    }

    fun <T> withVerifiedFiles(load: (model: File, tokens: File) -> T): T? =
        withVerifiedArtifactFiles {
            // getValue throws if either name is absent from the artifact list.
            load(it.getValue("model.int8.onnx"), it.getValue("tokens.txt"))
        }

    /**
     * load runs while holding the lock, so install's swap and remove wait until it returns. A hash
     * mismatch deletes the marker, so isInstalled then reports false. A verification I/O error
     * returns null and leaves the files alone.
     */
    fun <T> withVerifiedArtifactFiles(load: (Map<String, File>) -> T): T? = synchronized(fileGate) {
        if (!isInstalled()) null
        else {
            val files = artifacts.associate { it.name to File(installed, it.name) }
            val trusted = try {
                installedArtifactHashesMatch()
            } catch (e: Exception) {
                return null
            }
            if (trusted) {
                load(files)
            } else {
                File(installed, "verified").delete()
                null
            }
        }
    }

    /**
     * Only a missing file counts as corruption. Other read or hash errors are rethrown so that
     * callers do not delete a bundle that may be fine.
     */
    private fun installedArtifactHashesMatch() = artifacts.all { artifact ->
        val file = File(installed, artifact.name)
        try {
            val metadata = Files.readAttributes(file.toPath(), BasicFileAttributes::class.java)
            if (!metadata.isRegularFile || metadata.size() != artifact.bytes) {
                voiceModelLog.warning(
                    "Invalid model ${artifact.name}: bytes=${metadata.size()}, expected=${artifact.bytes}",
                )
                return@all false
            }
            val actual = verificationHash(file)
            if (actual != artifact.sha256) {
                voiceModelLog.warning(
                    "Model checksum mismatch ${artifact.name}: actual=$actual expected=${artifact.sha256}",
                )
                return@all false
            }
            true
        } catch (error: NoSuchFileException) {
            voiceModelLog.warning("Missing model ${artifact.name}")
            false
        } catch (error: Exception) {
            voiceModelLog.log(
                Level.WARNING,
                "Cannot verify model ${artifact.name}; preserving installed files",
                error,
            )
            throw error
        }
    }

    /**
     * Any read failure gives null, which never equals the marker, so the marker gets rewritten.
     */
    private fun File.readTextOrNull(): String? = runCatching { readText() }.getOrNull()

    companion object {
        internal val downloadGate = Mutex()
        private val fileGate = Any()

        // noBackupFilesDir keeps the large model files out of Android's automatic backups.
        fun forContext(context: Context) = VoiceEnhancementStore(
            File(context.noBackupFilesDir, "voice-enhancement"),
        )
    }
}
