package com.zenletra.ime

import java.io.FilterInputStream
import java.io.InputStream
import java.net.HttpURLConnection

/** Reads a response body and disconnects its connection when the stream is closed. */
internal class DisconnectingInputStream(
    input: InputStream,
    private val connection: HttpURLConnection,
) : FilterInputStream(input) {
    override fun close() {
        try {
            super.close()
        } finally {
            connection.disconnect()
        }
    }
}
