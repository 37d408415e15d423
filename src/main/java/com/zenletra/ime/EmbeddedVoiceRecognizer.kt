/*
 * Runs one on-device speech recognition session on a background thread shared by all instances and
 * relays its events to a Listener on the main thread. start() arms a 30-second preparation timeout
 * and submits the task. The task removes that timeout once both onReady and onDecoderReady have
 * fired, in either order, and again whenever it ends. Each callback is posted to the main looper
 * and dropped once the session is cancelled or a terminal callback has run, so an instance
 * delivers at most one onFinal or onError. Partial and revision text is also dropped when newer
 * output was produced before it ran.
 */
package com.zenletra.ime

import android.content.Context
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import java.util.concurrent.ArrayBlockingQueue
import java.util.concurrent.RejectedExecutionException
import java.util.concurrent.ThreadPoolExecutor
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicLong
import kotlin.math.log10
import kotlin.math.sqrt

internal class EmbeddedVoiceRecognizer(context: Context, private val listener: Listener) {
    /**
     * Every method here is called from a runnable posted to the main looper, never directly from
     * the worker thread.
     */
    interface Listener {
        fun onReady()
        fun onLevel(level: Float)
        fun onPartial(text: String)
        fun onRevision(text: String)
        fun onProcessing()
        fun onCheckpoint(prefixText: String, remainingText: String)
        fun onFinal(text: String)
        fun onError(message: String)
    }
    private val app = context.applicationContext
    private val main = Handler(Looper.getMainLooper())
    private val control = EmbeddedVoiceControl()
    /**
     * Makes start() submit the task at most once per instance; an instance cannot be restarted.
     */
    private val started = AtomicBoolean(false)
    /**
     * Set when the task has ended or could not be queued, so a late timeout does not report an
     * error for a session that is already over.
     */
    private val workerFinished = AtomicBoolean(false)
    /**
     * Bumped by every text update, checkpoint and terminal event; textEvent compares against it to
     * spot stale text.
     */
    private val outputGeneration = AtomicLong()
    /**
     * A plain field is enough because it is only read and written inside runnables on the main
     * looper.
     */
    private var callbackFinished = false
    /**
     * Setting cancelled also silences every callback still queued; the timeout error is reported
     * only if no terminal callback has run yet.
     */
    private val preparationTimeout = Runnable {
        if (!workerFinished.get() && !control.cancelled.get()) {
            control.cancelled.set(true)
            if (!callbackFinished) { callbackFinished = true; listener.onError("本地语音模型准备超时，请稍后重试") }
        }
    }
    private val task = Runnable {
        // Whichever readiness signal arrives second removes the timeout, so the timeout stays
        // armed while only one of the two has fired.
        val recordingStarted = AtomicBoolean(false)
        val passivePreparationStarted = AtomicBoolean(false)
        try {
            val result = EmbeddedVoiceSession(
                control = control,
                createDecoder = { SherpaVoiceDecoder(app) },
                createAudio = { AndroidVoiceAudio(app) },
                clockMillis = { SystemClock.elapsedRealtime() }, idle = { Thread.sleep(8L) },
                onReady = { recordingStarted.set(true); if (passivePreparationStarted.get()) main.removeCallbacks(preparationTimeout); event { it.onReady() } },
                onLevel = { value -> event { it.onLevel(value) } },
                onPartial = { text -> textEvent { it.onPartial(text) } },
                createCorrector = { createInstalledVoiceCorrector(app) },
                onRevision = { text -> textEvent { it.onRevision(text) } },
                onProcessing = { event { it.onProcessing() } },
                onCheckpoint = { prefix, remaining -> outputGeneration.incrementAndGet(); event { it.onCheckpoint(prefix, remaining) } },
                verifyModels = { if (!VoiceBaseModelStore.forContext(app).isFullyVerified()) throw EmbeddedVoiceFailure(VOICE_BASE_MODEL_REQUIRED_MESSAGE) },
                onDecoderReady = { passivePreparationStarted.set(true); if (recordingStarted.get()) main.removeCallbacks(preparationTimeout) }
            ).run()
            // A null result ends the task without calling onFinal.
            if (result != null) terminal { it.onFinal(result) }
        } catch (error: Exception) {
            terminal { it.onError(embeddedVoiceError(error)) }
        } catch (_: OutOfMemoryError) {
            terminal { it.onError("可用内存不足，无法完成本地语音识别，请关闭其他应用后重试") }
        } catch (_: LinkageError) {
            terminal { it.onError("本地语音组件不可用，请更新或重新安装 AixKey") }
        } finally { workerFinished.set(true); main.removeCallbacks(preparationTimeout) }
    }
    fun start() {
        if (started.compareAndSet(false, true) && !control.cancelled.get()) {
            main.postDelayed(preparationTimeout, 30_000L)
            // The shared executor holds one running and one queued task, and its default abort
            // policy rejects a third submission. That rejection is reported at once.
            try { worker.execute(task) } catch (_: RejectedExecutionException) {
                main.removeCallbacks(preparationTimeout); workerFinished.set(true); terminal { it.onError("上一段语音正在结束，请稍后重试") }
            }
        }
    }
    /**
     * Only signals the session to finish; callbacks are not suppressed, so a final result can
     * still arrive.
     */
    fun stop() = control.stopped.set(true)
    /**
     * remove() only takes effect while the task is still queued. A running task continues until
     * the session checks the flags, and the cancelled check drops its callbacks.
     */
    fun cancel() { control.cancelled.set(true); control.stopped.set(true); main.removeCallbacks(preparationTimeout); worker.remove(task) }
    private fun event(block: (Listener) -> Unit) { main.post { if (!control.cancelled.get() && !callbackFinished) block(listener) } }
    /**
     * Increments the generation first, so a text update posted earlier is dropped instead of
     * showing after the terminal callback.
     */
    private fun terminal(block: (Listener) -> Unit) {
        outputGeneration.incrementAndGet()
        main.post { if (!control.cancelled.get() && !callbackFinished) { callbackFinished = true; block(listener) } }
    }
    // Text updates are dropped once newer output has been produced.
    private fun textEvent(block: (Listener) -> Unit) {
        // Example: a partial posted with generation 5 runs only if the counter is still 5; a
        // checkpoint that raised it to 6 in between drops it.
        val generation = outputGeneration.incrementAndGet()
        main.post {
            if (!control.cancelled.get() && !callbackFinished && outputGeneration.get() == generation)
                block(listener)
        }
    }
    companion object {
        /**
         * Shared by all instances: one daemon thread and a queue of one. Core-thread timeout lets
         * the thread exit after 30 idle seconds.
         */
        private val worker: ThreadPoolExecutor = ThreadPoolExecutor(
            1, 1, 30L, TimeUnit.SECONDS, ArrayBlockingQueue(1)
        ) { command -> Thread(command, "AixKeyLocalVoice").apply { isDaemon = true } }
            .also { it.allowCoreThreadTimeOut(true) }
    }
}
/**
 * committed is null when there are no tokens or all are empty. It is true when the first non-empty
 * token starts with whitespace or '▁', otherwise false; e.g. tokens ["", "▁he"] give true.
 */
internal fun embeddedVoiceHypothesis(text: String, tokens: Array<String>): EmbeddedVoiceHypothesis {
    val committed = tokens.firstOrNull { it.isNotEmpty() }?.let {
        it.first().isWhitespace() || it.first() == '▁'
    }
    return EmbeddedVoiceHypothesis(text, committed)
}

/**
 * Maps the root-mean-square of the finite samples from -60..-12 dB onto 0..1. Non-finite samples
 * add nothing but still count in the divisor. Example: rms 0.1 is -20 dB, giving (-20+60)/48 ≈
 * 0.83; rms at or below 0.001 returns 0.
 */
internal fun embeddedVoiceLevel(samples: FloatArray): Float {
    if (samples.isEmpty()) return 0f
    var sum = 0.0
    for (sample in samples) {
        if (sample.isFinite()) sum += sample.toDouble() * sample
    }
    val rms = sqrt(sum / samples.size).takeIf { it > 0.001 } ?: return 0f
    return (((20 * log10(rms) + 60) / 48).toFloat()).coerceIn(0f, 1f)
}

/**
 * A failure's own message is passed through, or empty if it has none. A SecurityException gets a
 * microphone-permission message, and any other exception a generic startup message.
 */
internal fun embeddedVoiceError(error: Exception): String = when (error) {
    is EmbeddedVoiceFailure -> error.message.orEmpty()
    is SecurityException -> "无法访问麦克风，请检查 AixKey 麦克风权限和系统麦克风开关"
    else -> "本地语音识别无法启动，请重新打开键盘或更新 AixKey"
}
