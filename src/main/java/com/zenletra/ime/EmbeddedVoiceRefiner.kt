package com.zenletra.ime

import java.util.concurrent.ExecutionException
import java.util.concurrent.Executors
import java.util.concurrent.Future
import java.util.concurrent.TimeUnit
import java.util.concurrent.TimeoutException

/**
 * Runs the offline corrector off the decoding thread with a time limit. The corrector is created
 * on first use; if it cannot be (no enhancement model) or fails, correction is off for good and
 * every later call returns null. A live pass that times out keeps running, and further live
 * passes are skipped until it ends; the final pass waits behind it.
 */
internal class EmbeddedVoiceRefiner(private val create: () -> EmbeddedVoiceCorrector) : AutoCloseable {
    private val executor = Executors.newSingleThreadExecutor { runnable ->
        Thread(runnable, "AixKeyVoiceRefiner").apply { isDaemon = true }
    }
    private var corrector: EmbeddedVoiceCorrector? = null
    @Volatile private var disabled = false
    private var running: Future<String>? = null

    fun correct(samples: FloatArray, timeoutMs: Long, finalize: Boolean): String? {
        if (disabled || (!finalize && running?.isDone == false)) return null
        val task = executor.submit<String> {
            check(!disabled)
            (corrector ?: create().also { corrector = it }).correct(samples)
        }
        running = task
        return try {
            task.get(timeoutMs, TimeUnit.MILLISECONDS).takeIf { it.isNotBlank() }
        } catch (_: TimeoutException) {
            null
        } catch (_: ExecutionException) {
            disabled = true
            null
        }
    }

    override fun close() {
        if (executor.isShutdown) return
        executor.execute { corrector?.close() }
        executor.shutdown()
    }
}
