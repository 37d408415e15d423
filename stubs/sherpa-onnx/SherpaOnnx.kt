// Stands in for the sherpa-onnx speech engine (com.k2fsa.sherpa.onnx), which is not served and runs native
// code: only the classes and members the keyboard calls. It is a plain stand-in and cannot recognise speech.
// It reads the words out of the samples themselves: each non-zero sample carries one UTF-16 code unit of
// the text as a signed 16-bit PCM value (sample * 32768), and zeros are silence. The online recognizer keeps
// its config's endpoint rules over that silence; the offline recognizer reads a whole stream at once.
package com.k2fsa.sherpa.onnx

import kotlin.math.roundToInt

data class FeatureConfig(var sampleRate: Int = 16000, var featureDim: Int = 80)

data class OnlineTransducerModelConfig(var encoder: String = "", var decoder: String = "", var joiner: String = "")

data class OnlineModelConfig(
    var transducer: OnlineTransducerModelConfig = OnlineTransducerModelConfig(),
    var tokens: String = "",
    var numThreads: Int = 1,
    var provider: String = "cpu",
    var modelType: String = "",
)

data class EndpointRule(
    var mustContainNonSilence: Boolean,
    var minTrailingSilence: Float,
    var minUtteranceLength: Float,
)

data class EndpointConfig(var rule1: EndpointRule, var rule2: EndpointRule, var rule3: EndpointRule)

data class OnlineRecognizerConfig(
    var featConfig: FeatureConfig = FeatureConfig(),
    var modelConfig: OnlineModelConfig = OnlineModelConfig(),
    var endpointConfig: EndpointConfig,
    var enableEndpoint: Boolean = true,
    var decodingMethod: String = "greedy_search",
    var maxActivePaths: Int = 4,
)

class OnlineRecognizerResult(val text: String, val tokens: Array<String>)

/** The samples accepted and not yet decoded; the recognizer owns what was decoded from them. */
class OnlineStream {
    internal val pending = ArrayList<Float>()
    internal var finished = false
    internal var text = StringBuilder()
    internal var trailingSilence = 0
    internal var decoded = 0
    internal var sampleRate = 16000

    fun acceptWaveform(samples: FloatArray, sampleRate: Int) {
        this.sampleRate = sampleRate
        samples.forEach { pending += it }
    }

    fun inputFinished() {
        finished = true
    }

    fun release() = pending.clear()
}

class OnlineRecognizer(val config: OnlineRecognizerConfig) {
    fun createStream(): OnlineStream = OnlineStream()

    fun isReady(stream: OnlineStream): Boolean = stream.pending.isNotEmpty()

    /** Reads one 10 ms frame: its code units join the text, a zero lengthens the trailing silence. */
    fun decode(stream: OnlineStream) {
        val frame = minOf(stream.pending.size, stream.sampleRate / 100)
        repeat(frame) { readSample(stream.pending.removeAt(0), stream) }
    }

    fun getResult(stream: OnlineStream): OnlineRecognizerResult {
        val text = stream.text.toString()
        return OnlineRecognizerResult(text, text.map { it.toString() }.toTypedArray())
    }

    fun isEndpoint(stream: OnlineStream): Boolean {
        if (!config.enableEndpoint) return false
        val silence = stream.trailingSilence.toFloat() / stream.sampleRate
        val length = stream.decoded.toFloat() / stream.sampleRate
        val rules = config.endpointConfig
        return listOf(rules.rule1, rules.rule2, rules.rule3).any { rule ->
            (!rule.mustContainNonSilence || stream.text.isNotEmpty()) &&
                silence >= rule.minTrailingSilence && length >= rule.minUtteranceLength
        }
    }

    fun reset(stream: OnlineStream) {
        stream.text = StringBuilder()
        stream.trailingSilence = 0
        stream.decoded = 0
    }

    fun release() = Unit
}

data class OfflineSenseVoiceModelConfig(
    var model: String = "",
    var language: String = "",
    var useInverseTextNormalization: Boolean = true,
)

data class OfflineModelConfig(
    var senseVoice: OfflineSenseVoiceModelConfig = OfflineSenseVoiceModelConfig(),
    var tokens: String = "",
    var numThreads: Int = 1,
    var provider: String = "cpu",
)

data class OfflineRecognizerConfig(
    var featConfig: FeatureConfig = FeatureConfig(),
    var modelConfig: OfflineModelConfig = OfflineModelConfig(),
    var decodingMethod: String = "greedy_search",
    var maxActivePaths: Int = 4,
)

class OfflineRecognizerResult(val text: String)

class OfflineStream {
    internal val samples = ArrayList<Float>()

    fun acceptWaveform(samples: FloatArray, sampleRate: Int) {
        samples.forEach { this.samples += it }
    }

    fun release() = samples.clear()
}

class OfflineRecognizer(val config: OfflineRecognizerConfig) {
    private val results = HashMap<OfflineStream, String>()

    fun createStream(): OfflineStream = OfflineStream()

    fun decode(stream: OfflineStream) {
        val transcript = OnlineStream()
        stream.samples.forEach { readSample(it, transcript) }
        results[stream] = transcript.text.toString()
    }

    fun getResult(stream: OfflineStream): OfflineRecognizerResult = OfflineRecognizerResult(results.remove(stream).orEmpty())

    fun release() = results.clear()
}

private fun readSample(sample: Float, stream: OnlineStream) {
    val unit = (sample * 32768f).roundToInt() and 0xFFFF
    stream.decoded += 1
    if (unit == 0) {
        stream.trailingSilence += 1
    } else {
        stream.text.append(unit.toChar())
        stream.trailingSilence = 0
    }
}
