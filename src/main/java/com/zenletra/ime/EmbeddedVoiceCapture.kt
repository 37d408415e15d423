/*
 * Runs one microphone session on a shared single-thread worker. It creates and starts the audio
 * source, calls onReady, then reads 1600-sample frames into the PCM log until the shared control
 * is stopped or cancelled. On stop it drains a trailing tail. On every exit path it closes the
 * audio, finishes the log with the first failure and calls onProcessing unless cancelled. The loop
 * throws when the source reports silencing, when a read returns a negative count, or when two
 * seconds pass without samples.
 */
package com.zenletra.ime

import java.util.concurrent.ArrayBlockingQueue
import java.util.concurrent.Future
import java.util.concurrent.ThreadFactory
import java.util.concurrent.ThreadPoolExecutor
import java.util.concurrent.TimeUnit

internal class EmbeddedVoiceCapture(
    private val control: EmbeddedVoiceControl,
    private val createAudio: () -> EmbeddedVoiceAudio,
    private val log: EmbeddedVoicePcmLog,
    private val clockMillis: () -> Long,
    private val idle: () -> Unit,
    private val onReady: () -> Unit,
    private val onLevel: (Float) -> Unit,
    private val onProcessing: () -> Unit
) : Runnable {
    override fun run() {
        var audio: EmbeddedVoiceAudio? = null
        var failure: Throwable? = null
        try {
            // Stop or cancel is rechecked after each setup step; returning here still runs the
            // finally block, so a stopped (not cancelled) session still reaches onProcessing.
            if (control.cancelled.get() || control.stopped.get()) return
            audio = createAudio()
            if (control.cancelled.get() || control.stopped.get()) return
            audio.start()
            if (control.cancelled.get() || control.stopped.get()) return
            onReady()
            var lastAudioAt = clockMillis()
            // Back-dating these timestamps makes the first pass check silencing at once and report
            // the first frame's level.
            var lastLevelAt = lastAudioAt - 80
            var lastReadyCheckAt = lastAudioAt - 250
            val frame = ShortArray(1600)
            while (!control.stopped.get() && !control.cancelled.get()) {
                val now = clockMillis()
                if (now - lastReadyCheckAt >= 250) {
                    if (audio.isSilenced()) {
                        throw EmbeddedVoiceFailure("麦克风被系统静音或占用，请检查麦克风开关")
                    }
                    lastReadyCheckAt = now
                }
                val samples = audio.read(frame)
                if (control.cancelled.get()) return
                if (samples < 0) {
                    throw EmbeddedVoiceFailure("麦克风读取失败，请关闭占用麦克风的应用后重试")
                }
                if (samples == 0) {
                    if (control.stopped.get()) break
                    // For example, with the last samples at 1,000 ms and an empty read at 3,000
                    // ms, the session fails.
                    if (clockMillis() - lastAudioAt >= 2_000) {
                        throw EmbeddedVoiceFailure("麦克风没有返回声音，请检查麦克风权限和系统开关")
                    }
                    idle()
                    continue
                }
                require(samples <= frame.size)
                lastAudioAt = clockMillis()
                val appended = log.append(frame, samples)
                if (lastAudioAt - lastLevelAt >= 80) {
                    // The level uses the samples just appended, scaled to the -1..1 range; updates
                    // are throttled to one per 80 ms.
                    onLevel(embeddedVoiceLevel(FloatArray(appended) { index -> frame[index] / 32768f }))
                    lastLevelAt = lastAudioAt
                }
            }
            if (control.cancelled.get()) return
            audio.stopCapture()
            // Drain up to one second of audio still buffered after capture stops.
            var remaining = 16_000
            while (!control.cancelled.get() && remaining > 0) {
                val tail = ShortArray(minOf(frame.size, remaining))
                val samples = audio.read(tail)
                if (control.cancelled.get()) return
                if (samples <= 0) break
                require(samples <= tail.size)
                remaining -= log.append(tail, samples)
            }
        } catch (error: Throwable) {
            failure = error
        } finally {
            // A close error is reported only when capture itself did not fail.
            try {
                audio?.close()
            } catch (closeError: Throwable) {
                if (failure == null) failure = closeError
            }
            log.finish(failure)
            if (!control.cancelled.get()) {
                onProcessing()
            }
        }
    }

    companion object {
        /**
         * One thread and a one-slot queue: a launch while one session runs and another waits is
         * rejected by the executor's default policy, and the idle thread exits after 30 seconds.
         */
        private val worker = ThreadPoolExecutor(
            1,
            1,
            30,
            TimeUnit.SECONDS,
            ArrayBlockingQueue(1),
            ThreadFactory { runnable ->
                Thread(runnable, "AixKeyVoiceCapture").apply { isDaemon = true }
            }
        ).apply { allowCoreThreadTimeOut(true) }

        fun launch(capture: EmbeddedVoiceCapture): Future<*> = worker.submit(capture)
    }
}
