/*
 * Wraps a streaming transducer recognizer and one live stream for incremental speech decoding. The
 * constructor loads the model only when the store returns verified files, and otherwise throws
 * EmbeddedVoiceFailure. Callers feed audio with accept, call decode while isReady holds, read
 * result, and check isEndpoint to split utterances. reset clears the current stream in place,
 * while restart swaps in a new stream. close releases the stream and then the recognizer, so the
 * object cannot be used afterward.
 */
package com.zenletra.ime

import android.content.Context
import com.k2fsa.sherpa.onnx.EndpointConfig
import com.k2fsa.sherpa.onnx.EndpointRule
import com.k2fsa.sherpa.onnx.FeatureConfig
import com.k2fsa.sherpa.onnx.OnlineModelConfig
import com.k2fsa.sherpa.onnx.OnlineRecognizer
import com.k2fsa.sherpa.onnx.OnlineRecognizerConfig
import com.k2fsa.sherpa.onnx.OnlineStream
import com.k2fsa.sherpa.onnx.OnlineTransducerModelConfig

/**
    使用模型的 16 kHz 特征。endpoint 规则：2.4 秒静音、含语音后 1.4 秒
    尾静音或 20 秒超长时收束。
*/
internal class SherpaVoiceDecoder(
    context: Context,
    store: VoiceBaseModelStore = VoiceBaseModelStore.forContext(context),
) : EmbeddedVoiceDecoder {
    /**
     * A null from withVerifiedModels means no usable model, so it becomes a failure and the field
     * is never null.
     */
    private val recognizer: OnlineRecognizer = store
        .withVerifiedModels { files -> OnlineRecognizer(config = config(files)) }
        ?: throw EmbeddedVoiceFailure(VOICE_BASE_MODEL_REQUIRED_MESSAGE)
    private var stream: OnlineStream = try {
        recognizer.createStream()
    } catch (e: Throwable) {
        // 流创建失败时不能泄漏已加载的 Recognizer
        recognizer.release()
        throw e
    }

    override fun accept(samples: FloatArray) {
        // Samples are tagged 16 kHz to match the feature config's sample rate.
        stream.acceptWaveform(samples, 16_000)
    }

    override fun inputFinished() {
        stream.inputFinished()
    }

    override fun isReady(): Boolean = recognizer.isReady(stream)

    override fun decode() {
        recognizer.decode(stream)
    }

    override fun result(): EmbeddedVoiceHypothesis {
        val result = recognizer.getResult(stream)
        return embeddedVoiceHypothesis(
            text = result.text,
            tokens = result.tokens
        )
    }

    override fun isEndpoint(): Boolean = recognizer.isEndpoint(stream)

    override fun reset() {
        recognizer.reset(stream)
    }

    override fun restart() {
        // The new stream is created before the old one is released, so if creation throws, the
        // current stream stays valid and unchanged.
        val nextStream = recognizer.createStream()
        val previous = stream
        stream = nextStream
        previous.release()
    }

    override fun close() {
        // The finally block frees the recognizer even when stream release throws.
        try {
            stream.release()
        } finally {
            recognizer.release()
        }
    }

    /**
     * Builds the configuration from the verified files' absolute paths. It uses 80-dimensional
     * features at 16 kHz, a zipformer transducer on two CPU threads, and modified beam search with
     * four active paths. Endpoint detection is enabled with three rules.
     */
    private fun config(files: VoiceBaseModelFiles): OnlineRecognizerConfig =
        OnlineRecognizerConfig(
            featConfig = FeatureConfig(sampleRate = 16_000, featureDim = 80),
            modelConfig = OnlineModelConfig(
                transducer = OnlineTransducerModelConfig(
                    encoder = files.encoder.absolutePath,
                    decoder = files.decoder.absolutePath,
                    joiner = files.joiner.absolutePath
                ),
                tokens = files.tokens.absolutePath,
                numThreads = 2,
                provider = "cpu",
                modelType = "zipformer"
            ),
            endpointConfig = EndpointConfig(
                rule1 = EndpointRule(
                    mustContainNonSilence = false,
                    minTrailingSilence = 2.4f,
                    minUtteranceLength = 0f
                ),
                rule2 = EndpointRule(
                    mustContainNonSilence = true,
                    minTrailingSilence = 1.4f,
                    minUtteranceLength = 0f
                ),
                rule3 = EndpointRule(
                    mustContainNonSilence = false,
                    minTrailingSilence = 0f,
                    minUtteranceLength = 20f
                )
            ),
            enableEndpoint = true,
            decodingMethod = "modified_beam_search",
            maxActivePaths = 4
        )
}
