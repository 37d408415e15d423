/*
 * Describes one fixed downloadable model by its URL, exact byte size and SHA-256 revision. It
 * opens an HTTP stream to that file and checks a PreparedLocalModel's descriptor against the same
 * size and revision.
 */
package com.zenletra.ime

import java.io.IOException
import java.io.InputStream
import java.net.HttpURLConnection
import java.net.URL

internal object RecommendedLocalModel {
    const val DISPLAY_NAME = "Qwen2.5-0.5B-Instruct.task"
    const val DOWNLOAD_URL =
        "https://cdn.models.example/models/qwen2.5-0.5b-instruct/" +
            "v-e608953f169aeb1bd7b9155fec2559825e08453fc209b84eda3a781ed0452fd2/" +
            "Qwen2.5-0.5B-Instruct_multi-prefill-seq_q8_ekv1280.task"
    const val SHA256 =
        "e608953f169aeb1bd7b9155fec2559825e08453fc209b84eda3a781ed0452fd2"
    const val SIZE_BYTES = 546_660_344L

    @Throws(IOException::class)
    fun openDownload(): InputStream {
        val connection = URL(DOWNLOAD_URL).openConnection() as HttpURLConnection
        connection.connectTimeout = 15_000
        connection.readTimeout = 30_000
        connection.instanceFollowRedirects = true
        // Identity encoding keeps the reported length equal to the file's byte count, so the size
        // check below stays meaningful.
        connection.setRequestProperty("Accept-Encoding", "identity")
        connection.setRequestProperty("User-Agent", "AixKey-Android")
        // Any failure, including both checks below, disconnects before rethrowing; on success the
        // connection is passed to the returned stream wrapper instead.
        try {
            val code = connection.responseCode
            check(code in 200..299) { "推荐模型下载失败（HTTP $code）" }
            val length = connection.contentLengthLong
            // -1 means no length was sent and is let through; any other value must equal
            // SIZE_BYTES exactly.
            check(length == -1L || length == SIZE_BYTES) { "推荐模型文件大小不匹配" }
            return DisconnectingInputStream(connection.inputStream, connection)
        } catch (error: Throwable) {
            connection.disconnect()
            throw error
        }
    }

    /**
     * Throws IllegalArgumentException unless the size and the revision both match.
     */
    fun verify(prepared: PreparedLocalModel) {
        require(
            prepared.descriptor.sizeBytes == SIZE_BYTES &&
                prepared.descriptor.revision == SHA256
        ) { "推荐模型校验失败，请重新下载" }
    }
}
