@file:JvmName("LocalModelStoreKt")

package com.zenletra.ime

import java.io.File
import java.nio.file.AtomicMoveNotSupportedException
import java.nio.file.Files
import java.nio.file.StandardCopyOption

/** Moves source onto destination, replacing it; falls back to a plain move where atomic moves are unsupported. */
internal fun atomicMoveReplacing(source: File, destination: File) {
    // Files.move does not create missing parent directories.
    destination.parentFile?.let { parent ->
        check(parent.exists() || parent.mkdirs()) { "无法创建模型存储目录" } }
    try {
        Files.move(source.toPath(), destination.toPath(),
            StandardCopyOption.ATOMIC_MOVE, StandardCopyOption.REPLACE_EXISTING)
    } catch (_: AtomicMoveNotSupportedException) {
        // This fallback still replaces the destination, but the move is not atomic.
        Files.move(source.toPath(), destination.toPath(), StandardCopyOption.REPLACE_EXISTING)
    }
}

/**
 * Uses binary units: 1536 gives "1.5 KB" and 3221225472 gives "3.00 GB". String.format uses the
 * default locale, so the decimal separator can vary.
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
