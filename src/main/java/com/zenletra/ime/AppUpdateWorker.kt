/*
 * Runs a WorkManager job that checks update manifests for a newer app build and downloads its APK,
 * resuming from a saved partial file when it can. doWork serializes runs through a process-wide
 * mutex and starts a watcher coroutine that disconnects whatever connection sits in
 * activeConnection once the work is cancelled. performUpdate runs applyUpdate on the IO dispatcher
 * and turns its errors into a retry or a failure. applyUpdate compares version codes, reuses a
 * verified partial or ready file, and otherwise streams the rest of the APK while publishing state
 * to the repository, to work progress and to a foreground notification.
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
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext
import org.json.JSONObject

class AppUpdateWorker(context: Context, parameters: WorkerParameters) :
    CoroutineWorker(context, parameters) {
    private val repository = AppUpdateRepository.get(applicationContext)
    /**
     * Written by the download path and read by the watcher coroutine on another thread, hence
     * volatile; it is null whenever no connection is open.
     */
    @Volatile private var activeConnection: HttpURLConnection? = null
    /**
     * Set to false once the system refuses a foreground start; progress then reaches only the
     * repository and setProgress.
     */
    private var foregroundAllowed = true

    override suspend fun doWork(): Result = coroutineScope {
        // Aborts a blocking network read as soon as the work is cancelled.
        val watcher = launch(Dispatchers.IO, start = CoroutineStart.UNDISPATCHED) {
            try {
                awaitCancellation()
            } finally {
                activeConnection?.disconnect()
            }
        }
        try {
            // downloadLock lives in the companion object, so a second run in the same process
            // waits here instead of writing the same partial file at the same time.
            downloadLock.withLock { performUpdate() }
        } finally {
            // On normal completion the watcher is cancelled too, and its finally disconnects
            // again, which is harmless because performUpdate has already cleared activeConnection.
            watcher.cancelAndJoin()
        }
    }

    private suspend fun performUpdate(): Result = withContext(Dispatchers.IO) {
        try {
            applyUpdate()
        } catch (e: CancellationException) {
            // Cancellation is rethrown so that a stopped job is never reported as a retry or a
            // failure.
            throw e
        } catch (e: Exception) {
            // A cancelled run often fails with an I/O error from the disconnected socket; this
            // turns that case back into cancellation before handleFailure is reached.
            currentCoroutineContext().ensureActive()
            handleFailure(e)
        } finally {
            // The connection is closed on every exit path, including exceptions thrown halfway
            // through a download.
            activeConnection?.disconnect()
            activeConnection = null
        }
    }

    private suspend fun applyUpdate(): Result {
        repository.publish(AppUpdateState(AppUpdatePhase.CHECKING, message = "正在检查更新…"))
        val update = fetchLatest()
        currentCoroutineContext().ensureActive()
        // An equal version code counts as current, so only a strictly larger one is downloaded.
        if (update.versionCode <= installedAppVersion(applicationContext)) {
            repository.publish(AppUpdateState(
                AppUpdatePhase.CURRENT,
                message = "已是最新版本（${update.versionName}）"
            ))
            return Result.success()
        }

        val destination = repository.fileFor(update)
        val partial = repository.partialFor(update)
        // Drop leftovers from downloads of other versions.
        repository.getDirectory().listFiles()?.forEach {
            // Every .part file other than this update's partial is removed; the finished file and
            // the current partial stay.
            if (it.extension == "part" && it != partial) it.delete()
        }
        // A partial larger than the allowed APK size is discarded, so the download starts again
        // from zero.
        if (partial.length() > MAX_UPDATE_BYTES) partial.delete()
        // A partial that already hashes to the manifest value is promoted without any network
        // request; if the rename fails, the code falls through to the checks below.
        if (partial.isFile && updateFileSha256(partial) == update.sha256 &&
            partial.renameTo(destination)) {
            repository.markReady(update, destination.length())
            return Result.success()
        }
        // A previously ready file is reused only when it belongs to this same update and its hash
        // still matches.
        if (repository.readyUpdate() == update && updateFileSha256(destination) == update.sha256) {
            repository.markReady(update, destination.length())
            return Result.success()
        }

        reportForeground(update.versionName, null)
        var offset = partial.length().takeIf { it > 0 } ?: 0L
        repository.publish(AppUpdateState(
            AppUpdatePhase.DOWNLOADING,
            update,
            offset,
            message = if (offset > 0) {
                "正在继续下载 ${update.versionName}，已保留 ${offset / 0x100000} MB…"
            } else {
                "发现 ${update.versionName}，正在下载…"
            }
        ))
        val apkUrl = update.apkUrl
        val requestPath = URI(apkUrl).rawPath
        var connection = try {
            openUpdateConnection(apkUrl, requestPath, ::trackConnection, offset)
        } catch (e: UpdateHttpException) {
            // The server rejected the resume range: start over from scratch.
            if (e.status != 416 || offset == 0L) {
                throw e
            }
            partial.delete()
            offset = 0L
            openUpdateConnection(apkUrl, requestPath, ::trackConnection)
        }
        activeConnection = connection
        // updateResponseOffset yields the start offset and expected total; if the reply cannot be
        // matched to the saved bytes, the partial is deleted so the next attempt starts clean.
        val plan = try {
            updateResponseOffset(
                status = connection.responseCode,
                contentRange = connection.getHeaderField("Content-Range"),
                requested = offset,
                length = connection.contentLengthLong
            )
        } catch (e: Exception) {
            partial.delete()
            throw e
        }
        val startOffset = plan.first
        val expectedTotal = plan.second
        val baseOffset = if (startOffset == 0L) partial.length() else 0L
        // Example: with a total of 100 MB resumed at 40 MB, 50 MB usable is less than the 60 MB
        // still needed, so this throws; when the server restarts at zero, the partial's length is
        // added to the usable space.
        if (expectedTotal > 0 && repository.getDirectory().usableSpace + baseOffset <
            expectedTotal - startOffset) {
            throw IllegalStateException("无法下载更新：存储空间不足，请清理空间后继续")
        }
        // Zero means nothing has been reported yet, so the first callback always publishes.
        var lastProgress = 0L
        val downloaded = connection.inputStream.use { input ->
            streamVerifiedUpdate(
                input,
                partial,
                destination,
                update.sha256,
                contentLength = expectedTotal,
                resumeOffset = startOffset,
                retainPartial = true
            ) { done, total ->
                // Throttle progress reports to once per second, except for the final one.
                val now = SystemClock.elapsedRealtime()
                // A callback arriving 300 ms after the previous report is skipped, one at 1000 ms
                // or later is published, and the callback where done equals a known total is
                // always published.
                if (lastProgress == 0L || now - lastProgress >= 1000L ||
                    total > 0 && done == total) {
                    lastProgress = now
                    // The percentage is capped at 99 while bytes are still streaming; a null
                    // percentage switches the text to megabytes.
                    val percent = updateDownloadPercent(done, total)?.coerceAtMost(99)
                    val message = if (percent != null) {
                        "${update.versionName} 下载中 $percent%"
                    } else {
                        "${update.versionName} 下载中，已下载 ${done / 0x100000} MB"
                    }
                    repository.publish(AppUpdateState(
                        AppUpdatePhase.DOWNLOADING, update, done, total, message
                    ))
                    setProgress(workDataOf(
                        "downloaded" to done, "total" to total
                    ))
                    reportForeground(update.versionName, percent)
                }
            }
        }
        // A run cancelled during the last read must not mark the update ready.
        currentCoroutineContext().ensureActive()
        repository.markReady(update, downloaded)
        connection.disconnect()
        activeConnection = null
        return Result.success()
    }

    private fun handleFailure(e: Exception): Result {
        // runAttemptCount starts at zero, so the first retry shows 1/5.
        if (shouldRetryUpdate(e, runAttemptCount)) {
            repository.publish(repository.state.value.copy(
                AppUpdatePhase.WAITING,
                message = "网络暂时中断，已保留进度；等待自动重试（${runAttemptCount + 1}/5）…"
            ))
            return Result.retry()
        }
        // Only messages starting with the two prefixes this worker's own errors use, such as the
        // storage and manifest-size errors, reach the user; anything else gets the generic resume
        // message.
        repository.fail(e.message?.takeIf { it.startsWith("更新") || it.startsWith("无法") }
            ?: "下载暂未完成，进度已保留，请点击重试")
        return Result.failure()
    }

    private suspend fun reportForeground(versionName: String, percent: Int?) {
        if (!foregroundAllowed) return
        try {
            setForeground(foregroundInfo(versionName, percent))
        } catch (e: IllegalStateException) {
            currentCoroutineContext().ensureActive()
            // Only the Android 12+ refusal to start a foreground service is tolerated; any other
            // IllegalStateException still fails the run.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.S ||
                e !is ForegroundServiceStartNotAllowedException) throw e
            foregroundAllowed = false
        }
    }

    /**
     * Passed as a callback to openUpdateConnection so that every connection it opens can be
     * aborted by the watcher, and so that a job already stopped throws instead of reading.
     */
    private fun trackConnection(connection: HttpURLConnection) {
        activeConnection = connection
        if (isStopped) {
            connection.disconnect()
            throw CancellationException("Update stopped")
        }
    }

    private fun fetchLatest(): AppUpdate {
        val current = fetchManifest("/downloads/zenletra-latest.json")
        // Devices without arm64-v8a use only the general manifest.
        if (!Build.SUPPORTED_ABIS.contains("arm64-v8a")) return current
        // The arm64 manifest is optional; preferCompatibleUpdate chooses between the two using the
        // device's ABI list.
        val compatible = optionalCompatibleUpdate { fetchManifest(ARM64_UPDATE_MANIFEST_PATH) }
        return preferCompatibleUpdate(current, compatible, Build.SUPPORTED_ABIS.toList())
    }

    private fun fetchManifest(path: String): AppUpdate {
        val connection = openUpdateConnection("https://updates.example" + path, path, ::trackConnection)
        activeConnection = connection
        try {
            // HttpURLConnection reports -1 for an unknown length, which passes this check.
            if (connection.contentLengthLong > MAX_UPDATE_MANIFEST_BYTES) {
                throw IllegalArgumentException("更新信息过大")
            }
            val update = connection.inputStream.use { input ->
                parseAppUpdate(JSONObject(readUpdateManifest(input)))
            }
            // Example: "/downloads/arm64-v8a/zenletra-latest.json" gives
            // "/downloads/arm64-v8a/zenletra-", so the APK must be
            // ".../zenletra-<versionName>-release.apk" in the same directory.
            val prefix = path.substringBeforeLast('/') + "/zenletra-"
            // Example: the arm64 manifest path gives the prefix "/downloads/arm64-v8a/zenletra-",
            // so the APK URL must end in that prefix, the versionName and "-release.apk".
            requireTrustedUpdateUrl(update.apkUrl, "$prefix${update.versionName}-release.apk")
            return update
        } finally {
            connection.disconnect()
            activeConnection = null
        }
    }

    private fun foregroundInfo(versionName: String, percent: Int?): ForegroundInfo {
        // The channel is created again on every call; registering an existing channel ID again
        // does not add a second channel.
        applicationContext.getSystemService(NotificationManager::class.java)!!.createNotificationChannel(
            NotificationChannel("app_updates", "应用更新下载", NotificationManager.IMPORTANCE_LOW)
        )
        val openSettings = PendingIntent.getActivity(
            applicationContext, 0,
            Intent(applicationContext, SettingsActivity::class.java),
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        )
        val notification = NotificationCompat.Builder(applicationContext, "app_updates")
            .setSmallIcon(R.drawable.ic_update_notification)
            .setContentTitle("AixKey $versionName 更新下载")
            .setContentText(percent?.let { "已下载 $it%，可继续使用键盘" } ?: "正在下载，可继续使用键盘")
            .setContentIntent(openSettings)
            .setOngoing(true)
            .setOnlyAlertOnce(true)
            .setProgress(100, percent ?: 0, percent == null)
            .addAction(0, "取消下载", WorkManager.getInstance(applicationContext)
                .createCancelPendingIntent(id))
            .build()
        // On Android 10 and later the foreground service is declared as the data-sync type.
        return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            ForegroundInfo(13401, notification,
                ServiceInfo.FOREGROUND_SERVICE_TYPE_DATA_SYNC)
        } else ForegroundInfo(13401, notification)
    }

    companion object {
        private val downloadLock = Mutex()
    }
}
