package com.zenletra.ime

import java.io.Closeable
import java.io.InputStream

/**
 * An open download of one model file: the body from offset on, the file's whole size, and what
 * releases the connection.
 */
class VoiceModelResponse(
    val input: InputStream,
    val offset: Long,
    val total: Long,
    private val release: () -> Unit,
) : Closeable {
    override fun close() {
        try {
            input.close()
        } finally {
            release()
        }
    }
}
