/*
 * Runs a resumable voice-model download as a WorkManager coroutine job that keeps a foreground
 * progress notification while it works. doWork holds the shared downloadGate lock, so downloads
 * guarded by it run one at a time. It then lets the model store drive the install: for each
 * artifact the store asks for an HTTP response opened at an offset, and it reports byte progress
 * back. The live connection sits in one volatile field, so a cancellation watcher, the connect
 * callback and the final cleanup can each disconnect it. Subclasses supply the notification id,
 * texts and store.
 */
package com.zenletra.ime

import android.app.ForegroundServiceStartNotAllowedException
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.content.pm.ServiceInfo
import android.os.Build
import android.os.SystemClock
import androidx.core.app.NotificationCompat
import androidx.work.CoroutineWorker
import androidx.work.ForegroundInfo
import androidx.work.WorkManager
import androidx.work.WorkerParameters
import androidx.work.workDataOf
import java.net.HttpURLConnection
import java.net.URI
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.awaitCancellation
import kotlinx.coroutines.cancelAndJoin
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext

abstract class VoiceModelDownloadWorker(
    context: Context,
    parameters: WorkerParameters
) : CoroutineWorker(context, parameters) {
    /**
     * When false, the notification shows only the preparation text with no progress bar, and
     * progress callbacks publish nothing.
     */
    protected open val reportsProgress = true
    /**
     * Cleared once the system refuses a foreground start; later reportForeground calls then return
     * at once and the download continues without a foreground notification.
     */
    private var foregroundAllowed = true
    /**
     * Written from the IO download path and read by the cleanup coroutine, which may run on
     * another thread.
     */
    @Volatile private var connection: HttpURLConnection? = null

    protected abstract val notificationId: Int
    protected abstract val modelTitle: String
    protected abstract val preparationText: String
    internal abstract fun modelStore(): VoiceEnhancementStore

    override suspend fun doWork(): Result = coroutineScope {
        // Drops the open connection as soon as the work scope is cancelled.
        val cleanup = launch(Dispatchers.IO, CoroutineStart.UNDISPATCHED) {
            // UNDISPATCHED makes the watcher suspend in awaitCancellation before the download
            // starts, so any later cancellation reaches the catch; rethrowing keeps the job
            // cancelled.
            try {
                awaitCancellation()
            } catch (error: Throwable) {
                connection?.disconnect()
                throw error
            }
        }
        try {
            VoiceEnhancementStore.downloadGate.withLock {
                withContext(Dispatchers.IO) {
                    // Time of the last progress report; starting at 0 lets the first callback pass
                    // the 500 ms check.
                    var downloadedAt = 0L
                    try {
                        // Shows the preparation text with an indeterminate bar before any bytes
                        // arrive.
                        reportForeground(null)
                        modelStore().install({ artifact, offset ->
                            val workerJob = currentCoroutineContext()
                            val remote = URI(artifact.url).rawPath
                            // The callback publishes the connection first so that cancellation can
                            // disconnect it, then rechecks for a stop so that a connection opened
                            // just as the work stopped is dropped before any reading.
                            val response = openUpdateConnection(artifact.url, remote, { started ->
                                connection = started
                                try {
                                    workerJob.ensureActive()
                                    if (isStopped) {
                                        throw CancellationException("Voice download stopped")
                                    }
                                } catch (error: CancellationException) {
                                    started.disconnect()
                                    throw error
                                }
                            }, offset)
                            try {
                                val (appendOffset, contentRange) = updateResponseOffset(
                                    response.responseCode,
                                    response.getHeaderField("Content-Range"),
                                    offset,
                                    response.contentLengthLong
                                )
                                // A negative second value skips this size check; otherwise the
                                // range total must equal the artifact size.
                                check(contentRange < 0L || contentRange == artifact.bytes) {
                                    "语音模型响应大小无效"
                                }
                                // From here the returned response owns the connection, and its
                                // close action disconnects it and clears the field.
                                VoiceModelResponse(
                                    response.inputStream,
                                    appendOffset,
                                    artifact.bytes,
                                    {
                                        response.disconnect()
                                        connection = null
                                    }
                                )
                            } catch (error: Throwable) {
                                // No response object owns the connection yet, so it is released
                                // here before the error propagates.
                                response.disconnect()
                                connection = null
                                throw error
                            }
                        }) { downloaded, total ->
                            val now = SystemClock.elapsedRealtime()
                            // Throttles reports to one per 500 ms, plus the final one: with the
                            // last report at 1000, callbacks at 1200 and 1400 are skipped and one
                            // at 1500 reports and resets the mark.
                            if (reportsProgress && (downloaded == total || now - downloadedAt >= 500)) {
                                downloadedAt = now
                                setProgress(workDataOf("downloaded" to downloaded, "total" to total))
                                reportForeground(updateDownloadPercent(downloaded, total))
                            }
                        }
                        Result.success()
                    } catch (error: CancellationException) {
                        // Rethrown so that a stop is not turned into a retry or failure result.
                        throw error
                    } catch (error: Exception) {
                        // An error caused by the disconnect during cancellation surfaces here as
                        // cancellation instead of a retry.
                        currentCoroutineContext().ensureActive()
                        if (shouldRetryUpdate(error, runAttemptCount)) {
                            Result.retry()
                        } else {
                            Result.failure(
                                workDataOf("message" to "${modelTitle}下载未完成，请检查网络或存储空间后重试")
                            )
                        }
                    } finally {
                        // Releases any connection still open on success, failure or cancellation.
                        connection?.disconnect()
                        connection = null
                    }
                }
            }
        } finally {
            // coroutineScope waits for its children, so the watcher must be cancelled or doWork
            // would never return.
            cleanup.cancelAndJoin()
        }
    }

    private suspend fun reportForeground(percent: Int?) {
        if (!foregroundAllowed) return
        // Creating a channel that already exists only updates it, so calling this on each report
        // is harmless.
        applicationContext.getSystemService(NotificationManager::class.java)!!.createNotificationChannel(
            NotificationChannel("voice_models", "语音模型下载", NotificationManager.IMPORTANCE_LOW)
        )
        // notificationId doubles as the request code; tapping the notification opens the settings
        // screen.
        val content = PendingIntent.getActivity(
            applicationContext,
            notificationId,
            Intent(applicationContext, SettingsActivity::class.java),
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        )
        val text = when {
            !reportsProgress || percent == null -> preparationText
            else -> "已下载 $percent%，下载不会开启录音"
        }
        val builder = NotificationCompat.Builder(applicationContext, "voice_models")
            .setSmallIcon(R.drawable.ic_update_notification)
            .setContentTitle("AixKey ${modelTitle}下载")
            .setContentText(text)
            .setContentIntent(content)
            .setOngoing(true)
            .setOnlyAlertOnce(true)
        if (reportsProgress) {
            // With no percent yet, the bar is indeterminate at 0.
            builder.setProgress(100, percent ?: 0, percent == null)
        }
        // The action cancels this work by its id through WorkManager.
        val foreground = builder.addAction(0, "取消下载", WorkManager.getInstance(applicationContext).createCancelPendingIntent(id))
            .build()
        try {
            // The data-sync foreground service type is passed only on API 29 and above, which
            // accept it.
            val info = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                ForegroundInfo(notificationId, foreground, ServiceInfo.FOREGROUND_SERVICE_TYPE_DATA_SYNC)
            } else {
                ForegroundInfo(notificationId, foreground)
            }
            setForeground(info)
        } catch (error: IllegalStateException) {
            // Propagates cancellation first, so a failure caused by stopping is not treated as a
            // refusal.
            currentCoroutineContext().ensureActive()
            // Only a foreground-start refusal on API 31 and above is tolerated; any other state
            // error still fails the work.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S &&
                error is ForegroundServiceStartNotAllowedException
            ) {
                foregroundAllowed = false
            } else {
                throw error
            }
        }
    }
}
