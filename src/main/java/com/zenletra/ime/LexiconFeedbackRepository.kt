/*
 * Keeps a persisted queue of suggestion feedback and uploads it in batches through WorkManager
 * jobs. Calls to record map a context and candidate to a transition id using the current model,
 * append it to the queue file under `lock`, and then schedule a periodic job and a one-time job.
 * Calls to upload run one at a time behind uploadGate. Each one prepares a batch under `lock`,
 * posts it, and then acknowledges or keeps it according to the delivery result. Disabling the
 * setting bumps `generation` and then clears everything. Every step that records or sends checks
 * the captured generation and the live setting again before touching the file or the network.
 */
package com.zenletra.ime

import android.content.Context
import android.util.AtomicFile
import androidx.work.BackoffPolicy
import androidx.work.Constraints
import androidx.work.ExistingPeriodicWorkPolicy
import androidx.work.ExistingWorkPolicy
import androidx.work.ListenableWorker
import androidx.work.NetworkType
import androidx.work.OneTimeWorkRequestBuilder
import androidx.work.PeriodicWorkRequestBuilder
import androidx.work.WorkManager
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.InputStream
import java.net.HttpURLConnection
import java.net.URL
import java.util.concurrent.CancellationException
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.CoroutineExceptionHandler
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

class LexiconFeedbackRepository private constructor(context: Context) {
    // Bumped when feedback is disabled so that pending records and uploads are dropped.
    @Volatile private var generation = 0L
    /**
     * Filled lazily by the first record and replaced by replaceModel; it is volatile so jobs on
     * the IO scope see a model set from another thread.
     */
    @Volatile private var modelSnapshot: LocalContextModel? = null
    /**
     * Set and cleared only under `lock`, so clear can disconnect an upload while its body is being
     * written or its response is awaited.
     */
    private var activeConnection: HttpURLConnection? = null

    private val app = context.applicationContext
    private val settings = KeyboardSettings(app)
    private val file = AtomicFile(app.filesDir.resolve("lexicon-feedback.json"))
    private val preferences = app.getSharedPreferences("lexicon_feedback_transport", Context.MODE_PRIVATE)
    private val uploadGate = Mutex()
    private val settingGate = Mutex()
    private val lock = Any()
    /**
     * Limited to one thread, so launched start and record jobs run one after another. The empty
     * handler, together with SupervisorJob, means a failing job is dropped without cancelling
     * later ones.
     */
    private val scope = CoroutineScope(
        SupervisorJob() + Dispatchers.IO.limitedParallelism(1) +
            CoroutineExceptionHandler { _, _ -> },
    )

    private fun load(): LexiconFeedbackQueue {
        // AtomicFile restores from the .bak backup left by an interrupted write, so an empty queue
        // is returned only when neither file exists.
        if (!file.baseFile.exists() && !File(file.baseFile.path + ".bak").exists()) return LexiconFeedbackQueue()
        // A state file over MAX_STATE_BYTES (131072 bytes) makes readTextLimited throw, and the
        // exception reaches the caller.
        return file.openRead().use { LexiconFeedbackQueue(it.readTextLimited(MAX_STATE_BYTES, 4096)) }
    }

    private fun save(queue: LexiconFeedbackQueue) {
        val stream = file.startWrite()
        try {
            stream.write(queue.encode().toByteArray(Charsets.UTF_8))
            // finishWrite swaps the new contents in atomically; on any error, failWrite keeps the
            // previous file and the error is rethrown.
            file.finishWrite(stream)
        } catch (error: Exception) {
            file.failWrite(stream)
            throw error
        }
    }

    fun start() {
        scope.launch {
            if (settings.lexiconFeedbackEnabled.first()) scheduleDaily() else clear()
        }
    }

    fun replaceModel(model: LocalContextModel) { modelSnapshot = model }

    fun record(context: String, candidate: String) {
        // Captured on the caller's thread before launching, so a disable that happens while this
        // job waits in the scope is still detected.
        val recordedGeneration = generation
        scope.launch {
            if (!settings.lexiconFeedbackEnabled.first()) return@launch
            val model = modelSnapshot ?: ContextModelRepository(app).installed().also { modelSnapshot = it }
            // A null id means the model has no transition for this pair, and nothing is stored.
            val id = model.feedbackTransitionId(context, candidate) ?: return@launch
            synchronized(lock) {
                // Checked again under `lock` because setEnabled(false) bumps `generation` under
                // the same lock before clearing. Without this check, a record could recreate the
                // file after clear deleted it.
                if (recordedGeneration != generation || runBlocking {
                        !settings.lexiconFeedbackEnabled.first()
                    }
                ) return@launch
                val queue = load()
                queue.record(model.revision, id)
                save(queue)
            }
            scheduleDaily()
            // Checked again because clear may have run since the save; otherwise a cancelled
            // one-time job could be enqueued again after a disable.
            synchronized(lock) {
                if (recordedGeneration != generation || runBlocking {
                        !settings.lexiconFeedbackEnabled.first()
                    }
                ) return@launch
                // With KEEP, a pending upload keeps its original 15-minute delay, so later records
                // join that run instead of pushing it back.
                workManager().enqueueUniqueWork(
                    ONE_TIME_WORK,
                    ExistingWorkPolicy.KEEP,
                    OneTimeWorkRequestBuilder<LexiconFeedbackWorker>()
                        .setInitialDelay(FIRST_DELAY_MINUTES, TimeUnit.MINUTES)
                        .setConstraints(network())
                        .setBackoffCriteria(BackoffPolicy.EXPONENTIAL, 30, TimeUnit.MINUTES)
                        .build(),
                )
            }
        }
    }

    /**
     * settingGate serialises toggles so one call's clear and another's scheduleDaily cannot
     * interleave.
     */
    suspend fun setEnabled(enabled: Boolean) = settingGate.withLock {
        withContext(Dispatchers.IO) {
            // Bumped before the setting changes, so in-flight record and send jobs see a stale
            // generation even if they read the setting before it is written.
            if (!enabled) synchronized(lock) { generation += 1 }
            settings.setLexiconFeedback(enabled)
            if (enabled) scheduleDaily() else clear()
        }
    }

    private fun clear() {
        synchronized(lock) {
            workManager().cancelUniqueWork(ONE_TIME_WORK)
            workManager().cancelUniqueWork(DAILY_WORK)
            activeConnection?.disconnect()
            activeConnection = null
            file.delete()
            // Clearing the preferences resets ATTEMPT to its 0 default and removes SUCCESS.
            preferences.edit().clear().commit()
        }
    }

    private fun scheduleDaily() {
        synchronized(lock) {
            // Reading the setting under `lock` stops a job that raced with clear from enqueueing
            // the periodic work again.
            if (runBlocking { !settings.lexiconFeedbackEnabled.first() }) return@synchronized
            // With KEEP, repeated calls do not restart the one-day initial delay of the existing
            // periodic work.
            workManager().enqueueUniquePeriodicWork(
            DAILY_WORK,
            ExistingPeriodicWorkPolicy.KEEP,
            PeriodicWorkRequestBuilder<LexiconFeedbackWorker>(1, TimeUnit.DAYS)
                .setInitialDelay(1, TimeUnit.DAYS)
                .setConstraints(network())
                .setBackoffCriteria(BackoffPolicy.EXPONENTIAL, 30, TimeUnit.MINUTES)
                .build(),
            )
        }
    }

    /**
     * uploadGate stops the one-time and daily jobs from preparing and sending overlapping batches.
     */
    suspend fun upload(): ListenableWorker.Result = uploadGate.withLock { uploadLocked() }

    /**
     * A snapshot of the batch taken under `lock`. Its generation lets send detect a disable that
     * happened after preparation.
     */
    private data class Prepared(
        val batchId: String,
        val payload: String,
        val installation: String,
        val generation: Long,
    )

    private suspend fun uploadLocked(): ListenableWorker.Result = withContext(Dispatchers.IO) {
        /**
         * When disabled, state is wiped and success is returned, so WorkManager does not retry.
         */
        if (!settings.lexiconFeedbackEnabled.first()) {
            clear()
            return@withContext ListenableWorker.Result.success()
        }
        /**
         * Returns null when no attempt is due or batch() has nothing to send. Otherwise the queue
         * and the attempt time are saved before any request, and check makes a failed commit
         * throw.
         */
        val prepared = synchronized(lock) {
            val queue = load()
            val lastAttempt = preferences.getLong(ATTEMPT, 0L)
            val now = System.currentTimeMillis()
            if (!lexiconFeedbackAttemptDue(now, lastAttempt)) {
                null
            } else {
                queue.batch()?.also {
                    save(queue)
                    check(preferences.edit().putLong(ATTEMPT, now).commit())
                }?.let { Prepared(it.batchId, queue.payload(it), queue.installationId, generation) }
            }
        } ?: return@withContext ListenableWorker.Result.success()
        // The setting may have been turned off while the batch was being prepared.
        if (!settings.lexiconFeedbackEnabled.first()) {
            return@withContext ListenableWorker.Result.success()
        }
        /**
         * A null from send means the batch went stale and is not retried. Cancellation is rethrown
         * so a stopped job ends. Other errors such as timeouts retry with exponential backoff
         * starting at 30 minutes.
         */
        val response = try {
            send(prepared) ?: return@withContext ListenableWorker.Result.success()
        } catch (error: CancellationException) {
            throw error
        } catch (error: Exception) {
            return@withContext ListenableWorker.Result.retry()
        }
        when (lexiconFeedbackDelivery(response.first, response.second)) {
            LexiconFeedbackDelivery.ACCEPTED -> {
                synchronized(lock) {
                    if (file.baseFile.exists()) {
                        val queue = load()
                        // The batch is acknowledged only if the file still holds the same
                        // installation and the same in-flight batch. A queue rebuilt after a
                        // disable and re-enable is left untouched.
                        if (queue.installationId == prepared.installation &&
                            queue.inflight?.batchId == prepared.batchId
                        ) {
                            queue.acknowledge(prepared.batchId)
                            save(queue)
                            preferences.edit().putLong(SUCCESS, System.currentTimeMillis()).commit()
                        }
                    }
                }
                ListenableWorker.Result.success()
            }
            LexiconFeedbackDelivery.RETRY -> ListenableWorker.Result.retry()
            // DISCARD drops the batch when only the installation matches, then reports failure;
            // REJECTED reports failure and leaves the file as it is.
            LexiconFeedbackDelivery.DISCARD -> {
                synchronized(lock) {
                    if (file.baseFile.exists()) {
                        val queue = load()
                        if (queue.installationId == prepared.installation) {
                            queue.acknowledge(prepared.batchId)
                            save(queue)
                        }
                    }
                }
                ListenableWorker.Result.failure()
            }
            LexiconFeedbackDelivery.REJECTED -> ListenableWorker.Result.failure()
        }
    }

    private fun send(prepared: Prepared): Pair<Int, String>? {
        // Resolving an absolute path against the base URL keeps its scheme and host and replaces
        // its path.
        val url = URL(URL("https://keyboard-service.example/api/context-model/latest"), "/api/lexicon/feedback")
        val connection = url.openConnection() as HttpURLConnection
        try {
            // Redirects are not followed, so a 3xx status comes back as the response code.
            connection.instanceFollowRedirects = false
            connection.connectTimeout = 5_000
            connection.readTimeout = 8_000
            connection.requestMethod = "POST"
            connection.doOutput = true
            connection.setRequestProperty("Content-Type", "application/json")
            val bytes = prepared.payload.toByteArray(Charsets.UTF_8)
            // Fixed-length mode sends the body unbuffered with a Content-Length equal to the UTF-8
            // byte count.
            connection.setFixedLengthStreamingMode(bytes.size)
            // Only open the stream if the prepared batch is still current.
            val output = synchronized(lock) {
                // This is the last check before the body leaves the device. Returning null from
                // inside the lock exits send, and the finally block still runs.
                if (generation != prepared.generation ||
                    runBlocking { !settings.lexiconFeedbackEnabled.first() } ||
                    !file.baseFile.exists() || !load().matches(prepared.installation, prepared.batchId)
                ) return null
                // Registered before the stream opens, so clear can abort the write or the wait for
                // a response.
                activeConnection = connection
                connection.outputStream
            }
            output.use { it.write(bytes) }
            val responseCode = connection.responseCode
            // Non-2xx bodies are not read; a successful body is capped at 16 KiB.
            val body = if (responseCode in 200..299) {
                connection.inputStream.use { it.readTextLimited(16 * 1024, 1024) }
            } else {
                ""
            }
            return responseCode to body
        } finally {
            connection.disconnect()
            // The field is cleared only if it still refers to this connection.
            synchronized(lock) { if (activeConnection === connection) activeConnection = null }
        }
    }

    private fun workManager() = WorkManager.getInstance(app)

    companion object {
        private const val ONE_TIME_WORK = "lexicon-feedback-first"
        private const val DAILY_WORK = "lexicon-feedback-daily"
        private const val ATTEMPT = "last_attempt"
        private const val SUCCESS = "last_success"
        private const val FIRST_DELAY_MINUTES = 15L
        private const val MAX_STATE_BYTES = 128 * 1024

        @Volatile private var instance: LexiconFeedbackRepository? = null
        // Double-checked locking over the volatile field; the instance keeps only the application
        // context.
        fun get(context: Context) = instance ?: synchronized(this) {
            instance ?: LexiconFeedbackRepository(context).also { instance = it }
        }

        private fun network() = Constraints.Builder()
            .setRequiredNetworkType(NetworkType.CONNECTED)
            .build()
    }
}

// Reads the stream as UTF-8, failing once more than limit bytes arrive.
private fun InputStream.readTextLimited(limit: Int, bufferSize: Int): String {
    val output = ByteArrayOutputStream()
    val buffer = ByteArray(bufferSize)
    while (true) {
        val read = read(buffer)
        if (read < 0) break
        // Throws IllegalArgumentException once the total would pass the limit. With a 16384 limit
        // and full 1024-byte reads, sixteen reads reach exactly 16384, and any further byte fails.
        require(output.size() + read <= limit)
        output.write(buffer, 0, read)
    }
    // Decoding only after all bytes arrive keeps multibyte characters that are split across reads
    // intact.
    return output.toString(Charsets.UTF_8.name())
}
