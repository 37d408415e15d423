/*
 * Finds pause boundaries in PCM by scanning 20 ms frames for quiet runs, and builds a Chinese
 * SenseVoice offline recognizer configuration with 16 kHz, 80-dim features.
 */
package com.zenletra.ime

import com.k2fsa.sherpa.onnx.FeatureConfig
import com.k2fsa.sherpa.onnx.OfflineModelConfig
import com.k2fsa.sherpa.onnx.OfflineRecognizerConfig
import com.k2fsa.sherpa.onnx.OfflineSenseVoiceModelConfig
import kotlin.math.abs

/**
 * Returns the midpoint of the last quiet run of at least 15 frames whose absolute position exceeds
 * minimumBoundary, or null; a partial trailing frame is ignored.
 */
internal fun embeddedCorrectionBoundary(
    pcm: ShortArray,
    startSample: Long,
    minimumBoundary: Long,
    sampleRate: Int = 16000
): Long? {
    val frameSize = sampleRate / 50
    var quietStart = -1
    var quietFrames = 0
    var latest: Long? = null
    fun finishQuiet(end: Int) {
        if (quietFrames >= 15) {
            // The sum of start and end offsets is halved: a run from offset 320 to 5120 gives 5440
            // / 2 = 2720, so the boundary is startSample + 2720.
            val twiceMidpoint = quietStart + end
            val boundary = startSample + (twiceMidpoint / 2)
            if (boundary > minimumBoundary) latest = boundary
        }
    }
    var frame = 0
    while (frame + frameSize <= pcm.size) {
        var energy = 0.0
        var peak = 0
        for (index in frame until frame + frameSize) {
            val sample = pcm[index].toInt()
            energy += sample.toDouble() * sample
            peak = maxOf(peak, abs(sample))
        }
        // A frame is quiet only when both its RMS is at most 104 and its peak is at most 520.
        val quiet = energy / frameSize <= 104.0 * 104.0 && peak <= 520
        if (quiet) {
            if (quietFrames == 0) quietStart = frame
            quietFrames++
        } else {
            finishQuiet(frame)
            quietFrames = 0
            quietStart = -1
        }
        frame += frameSize
    }
    finishQuiet(frame)
    return latest
}

internal fun embeddedTrailingQuiet(pcm: ShortArray, sampleRate: Int = 16000): Boolean {
    // At 16 kHz the tail is 4800 samples, exactly 15 frames, so the result is true only when the
    // whole final 300 ms is quiet; the -1 minimum lets a boundary of 2400 pass.
    val tail = sampleRate * 3 / 10
    if (pcm.size < tail) return false
    return embeddedCorrectionBoundary(
        pcm.copyOfRange(pcm.size - tail, pcm.size),
        0L,
        -1L,
        sampleRate
    ) != null
}

internal fun embeddedVoiceCorrectionConfig(
    modelPath: String,
    tokensPath: String
): OfflineRecognizerConfig = OfflineRecognizerConfig(
    featConfig = FeatureConfig(
        sampleRate = 16000,
        featureDim = 80
    ),
    modelConfig = OfflineModelConfig(
        senseVoice = OfflineSenseVoiceModelConfig(
            model = modelPath,
            language = "zh",
            useInverseTextNormalization = true
        ),
        tokens = tokensPath,
        numThreads = 2,
        provider = "cpu"
    ),
    decodingMethod = "greedy_search",
    maxActivePaths = 4
)
