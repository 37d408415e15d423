/*
 * Runs a single offline recognition over a whole buffered utterance and returns its text. Each
 * correct call opens its own stream and releases it even if decoding throws; close frees the
 * shared recognizer.
 */
package com.zenletra.ime

import com.k2fsa.sherpa.onnx.OfflineRecognizer

/**
    专用离线 Recognizer 做一次整段确认，不参与实时 endpoint；
    输入上限为 16 kHz 下的 30 秒。
*/
internal class SherpaVoiceCorrector(
    modelPath: String,
    tokensPath: String
) : EmbeddedVoiceCorrector {
    private val recognizer = OfflineRecognizer(
        config = embeddedVoiceCorrectionConfig(
            modelPath = modelPath,
            tokensPath = tokensPath
        )
    )

    override fun correct(samples: FloatArray): String {
        // Rejects empty input or more than 480,000 samples (30 × 16,000) with
        // IllegalArgumentException before any native stream exists.
        require(samples.isNotEmpty() && samples.size <= 30 * 16_000)
        val stream = recognizer.createStream()
        try {
            stream.acceptWaveform(samples, 16_000)
            recognizer.decode(stream)
            return recognizer.getResult(stream).text
        } finally {
            stream.release()
        }
    }

    override fun close() {
        recognizer.release()
    }
}
