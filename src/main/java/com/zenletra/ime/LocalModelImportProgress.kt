/*
 * Pairs the bytes copied so far with a total byte count that may be null.
 */
package com.zenletra.ime

internal data class LocalModelImportProgress(
    val copiedBytes: Long,
    val totalBytes: Long?
)
