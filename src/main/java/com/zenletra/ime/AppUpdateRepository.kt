/*
 * Runs an app-update download as one unique WorkManager job and keeps a single AppUpdateState both
 * in a StateFlow and, as JSON, in private SharedPreferences, so it survives restarts.
 * checkAndDownload enqueues AppUpdateWorker and stores its id under "work_id". A collector started
 * in init then maps that work's WorkInfo state onto the published state through
 * reconcileUpdateWork. markReady records a downloaded package under "ready_update", which counts
 * only while its APK exists and its versionCode is newer than the installed one. The actions mutex
 * orders the collector, checkAndDownload and cancel.
 */
package com.zenletra.ime

import android.content.Context
import androidx.work.BackoffPolicy
import androidx.work.Constraints
import androidx.work.ExistingWorkPolicy
import androidx.work.NetworkType
import androidx.work.OneTimeWorkRequest
import androidx.work.WorkManager
import java.io.File
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import org.json.JSONObject

/**
 * The constructor keeps only the application context, so the singleton holds no Activity.
 */
class AppUpdateRepository private constructor(context: Context) {
    private val app = context.applicationContext
    private val preferences = app.getSharedPreferences(pref, Context.MODE_PRIVATE)
    private val workManager = WorkManager.getInstance(app)
    /**
     * SupervisorJob keeps one failed launch from cancelling the scope, and the IO dispatcher
     * carries the blocking get() calls on WorkManager futures.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    private val actions = Mutex()
    /**
     * Initialized after app and preferences because readState reads both.
     */
    private val _state = MutableStateFlow(readState())
    val state: StateFlow<AppUpdateState> = _state

    init {
        // Runs during construction, before get has stored this instance.
        AppUpdateInstallCoordinator.get(app).attach(this)
        // Keeps the published state in sync with the tracked update work.
        scope.launch {
            // Each emission only triggers a fresh query under the lock, so it sees the work list
            // after any running checkAndDownload or cancel; a failed query skips the round.
            workManager.getWorkInfosForUniqueWorkFlow(APP_UPDATE_WORK).collect {
                actions.withLock {
                    val current = runCatching {
                        workManager.getWorkInfosForUniqueWork(APP_UPDATE_WORK).get()
                    }.getOrNull() ?: return@withLock
                    // Only the request stored by checkAndDownload counts; with no match, workState
                    // is null and a busy state falls back to READY or FAILED.
                    val selected = current.firstOrNull {
                        it.id.toString() == preferences.getString("work_id", null)
                    }
                    val ready = readyUpdate()
                    val next = reconcileUpdateWork(
                        _state.value,
                        selected?.state,
                        ready,
                        ready?.let { fileFor(it).length() } ?: 0L,
                    )
                    // Skips the preference write when nothing changed, as while work stays
                    // RUNNING.
                    if (next != _state.value) publish(next)
                }
            }
        }
    }

    fun getDirectory(): File = File(app.filesDir, "updates").also { it.mkdirs() }

    /**
     * Does nothing while an unfinished request exists under the unique name, so repeated calls
     * don't restart a download.
     */
    fun checkAndDownload() {
        scope.launch {
            actions.withLock {
                try {
                    val active = workManager.getWorkInfosForUniqueWork(APP_UPDATE_WORK).get()
                        .any { !it.state.isFinished }
                    if (!active) {
                        val request = OneTimeWorkRequest.Builder(AppUpdateWorker::class.java)
                            .setConstraints(
                                Constraints.Builder()
                                    .setRequiredNetworkType(NetworkType.CONNECTED)
                                    .build()
                            )
                            .setBackoffCriteria(
                                BackoffPolicy.EXPONENTIAL,
                                10,
                                TimeUnit.SECONDS,
                            )
                            .keepResultsForAtLeast(30, TimeUnit.DAYS)
                            .build()
                        // Committed before enqueueing so the collector can match this id once it
                        // runs.
                        preferences.edit().putString("work_id", request.id.toString()).commit()
                        publish(
                            AppUpdateState(
                                phase = AppUpdatePhase.WAITING,
                                message = "准备检查更新，联网后自动继续…",
                            )
                        )
                        // Blocking on result sends enqueue failures into the catch below.
                        workManager.enqueueUniqueWork(APP_UPDATE_WORK, ExistingWorkPolicy.KEEP, request)
                            .result.get()
                    }
                } catch (_: Exception) {
                    // fail keeps a still-valid package in READY rather than FAILED.
                    fail("无法启动更新，请重试")
                }
            }
        }
    }

    fun cancel() {
        scope.launch {
            actions.withLock {
                // Waits until the cancellation is applied before publishing CANCELLED.
                workManager.cancelUniqueWork(APP_UPDATE_WORK).result.get()
                publish(
                    AppUpdateState(
                        phase = AppUpdatePhase.CANCELLED,
                        message = "下载已取消，进度已保留，可继续下载",
                    )
                )
            }
        }
    }

    /**
     * Synchronized so the flow value and stored JSON change together; busy states are saved with
     * asynchronous apply, settled ones with commit so they are on disk when this returns.
     */
    @Synchronized
    fun publish(value: AppUpdateState) {
        _state.value = value
        val json = JSONObject()
            .put("phase", value.phase.name)
            .put("downloaded", value.downloaded)
            .put("total", value.total)
            .put("message", value.message)
            .put("installRetryAvailable", value.installRetryAvailable)
        value.update?.let { json.put("update", appUpdateJson(it)) }
        val editor = preferences.edit().putString("state", json.toString())
        if (value.busy) editor.apply() else editor.commit()
    }

    /**
     * For example, versionCode 42 gives "zenletra-42-" plus the first 12 characters of the sha256,
     * then ".apk".
     */
    fun fileFor(update: AppUpdate): File = File(
        getDirectory(),
        "zenletra-${update.versionCode}-${update.sha256.take(12)}.apk",
    )

    /**
     * The ".part" suffix gives extension "part", so markReady's cleanup of ".apk" files leaves
     * partial downloads.
     */
    fun partialFor(update: AppUpdate): File = File(getDirectory(), fileFor(update).name + ".part")

    /**
     * Bad stored JSON or a validation exception yields null; the inner return exits readyUpdate
     * because runCatching is inline.
     */
    fun readyUpdate(): AppUpdate? = runCatching {
        val json = preferences.getString("ready_update", null) ?: return null
        val update = parseAppUpdate(JSONObject(json))
        // For example, stored versionCode 42 with 41 installed and the file present is returned;
        // once 42 is installed or the file is gone, it reads as null although the key stays.
        update.takeIf { it.versionCode > installedAppVersion(app) && fileFor(it).isFile }
    }.getOrNull()

    @Synchronized
    fun markReady(update: AppUpdate, bytes: Long) {
        // Committed first so readyUpdate, used by fail, readState and the collector, already finds
        // this package.
        preferences.edit().putString("ready_update", appUpdateJson(update).toString()).commit()
        publish(
            AppUpdateState(
                phase = AppUpdatePhase.READY,
                update = update,
                downloaded = bytes,
                total = bytes,
                message = "${update.versionName} 已下载，正在准备自动安装…",
            )
        )
        // Deletes every other ".apk" in the directory and keeps this one; listFiles returning null
        // skips cleanup.
        getDirectory().listFiles()
            ?.filterNot { it.extension != "apk" || it == fileFor(update) }
            ?.forEach(File::delete)
    }

    /**
     * The file is deleted first; the stored record is cleared only when its JSON text equals a
     * fresh serialization of this update, so a different ready package stays.
     */
    fun invalidateReady(update: AppUpdate) {
        fileFor(update).delete()
        if (readyUpdate() == update ||
            preferences.getString("ready_update", null) ==
            appUpdateJson(update).toString()
        ) {
            preferences.edit().remove("ready_update").commit()
            publish(
                AppUpdateState(
                    phase = AppUpdatePhase.FAILED,
                    message = "更新包校验失败，请重新下载",
                )
            )
        }
    }

    /**
     * With a ready package the phase stays READY, the message gets a suffix, and downloaded and
     * total both equal the file length.
     */
    fun fail(message: String) {
        val ready = readyUpdate()
        if (ready != null) {
            publish(
                AppUpdateState(
                    phase = AppUpdatePhase.READY,
                    update = ready,
                    downloaded = fileFor(ready).length(),
                    total = fileFor(ready).length(),
                    message = "$message；已有更新包可安装",
                )
            )
        } else {
            publish(AppUpdateState(phase = AppUpdatePhase.FAILED, message = message))
        }
    }

    private fun readState(): AppUpdateState {
        return runCatching {
            // An empty store parses as "{}" and gives phase IDLE; an unknown phase name or bad
            // JSON falls back to AppUpdateState().
            val json = JSONObject(preferences.getString("state", "{}") ?: "{}")
            val phase = AppUpdatePhase.valueOf(json.optString("phase", "IDLE"))
            val update = json.optJSONObject("update")?.let(::parseAppUpdate)
            // A saved READY is kept only if readyUpdate still confirms the package, with byte
            // counts from the file, not the saved numbers.
            if (phase == AppUpdatePhase.READY) {
                val ready = readyUpdate()
                if (ready != null) {
                    AppUpdateState(
                        phase = AppUpdatePhase.READY,
                        update = ready,
                        downloaded = fileFor(ready).length(),
                        total = fileFor(ready).length(),
                        message = json.optString(
                            "message",
                            "${ready.versionName} 已下载，正在准备自动安装…",
                        ),
                        installRetryAvailable = json.optBoolean("installRetryAvailable", false),
                    )
                } else {
                    AppUpdateState()
                }
            } else {
                // Other phases are restored as saved, total defaulting to -1;
                // installRetryAvailable is not read.
                AppUpdateState(
                    phase = phase,
                    update = update,
                    downloaded = json.optLong("downloaded", 0),
                    total = json.optLong("total", -1),
                    message = json.optString("message", "检查 AixKey 新版本"),
                )
            }
        }.getOrDefault(AppUpdateState())
    }

    companion object {
        private const val pref = "app_update_download"
        @Volatile private var instance: AppUpdateRepository? = null
        /**
         * Double-checked locking: the volatile read avoids locking after creation, the inner check
         * stops a second instance; only the first caller's context is used.
         */
        fun get(context: Context): AppUpdateRepository = instance ?: synchronized(this) {
            instance ?: AppUpdateRepository(context).also { instance = it }
        }
    }
}

/**
 * Unique name shared by enqueueing, cancelling and observing.
 */
internal const val APP_UPDATE_WORK = "aixkey-app-update"

internal fun reconcileUpdateWork(
    state: AppUpdateState,
    workState: androidx.work.WorkInfo.State?,
    ready: AppUpdate?,
    readyBytes: Long
): AppUpdateState {
    // Settled states are returned unchanged, so later work updates don't overwrite them.
    if (!state.busy) return state
    return when (workState) {
        // Becomes WAITING, keeping an existing WAITING message such as checkAndDownload's.
        androidx.work.WorkInfo.State.ENQUEUED, androidx.work.WorkInfo.State.BLOCKED ->
            state.copy(
                phase = AppUpdatePhase.WAITING,
                message = if (state.phase == AppUpdatePhase.WAITING) state.message else "等待网络或后台调度，已下载进度保留…"
            )

        androidx.work.WorkInfo.State.RUNNING -> state
        androidx.work.WorkInfo.State.CANCELLED -> AppUpdateState(
            AppUpdatePhase.CANCELLED, message = "下载已取消，进度已保留，可继续下载"
        )

        else -> when {
            // For SUCCEEDED, FAILED or untracked work a ready package wins: a 5,000,000-byte file
            // gives READY with downloaded and total 5,000,000. Otherwise SUCCEEDED gives CURRENT
            // and anything else FAILED.
            ready != null -> AppUpdateState(
                AppUpdatePhase.READY, ready, readyBytes, readyBytes,
                "${ready.versionName} 已下载，正在准备自动安装…"
            )

            workState == androidx.work.WorkInfo.State.SUCCEEDED -> AppUpdateState(
                AppUpdatePhase.CURRENT, message = "检查已完成，可重新检查更新"
            )

            else -> AppUpdateState(AppUpdatePhase.FAILED, message = "上次下载已中断，请重新检查更新")
        }
    }
}

/**
 * Keys must match parseAppUpdate; invalidateReady also compares the resulting text.
 */
internal fun appUpdateJson(update: AppUpdate): JSONObject = JSONObject()
    .put("versionCode", update.versionCode)
    .put("versionName", update.versionName)
    .put("apkUrl", update.apkUrl)
    .put("sha256", update.sha256)

/**
 * Missing or mistyped fields throw JSONException; the result then passes through
 * validateAppUpdate. Callers here wrap it in runCatching.
 */
@Throws(java.net.URISyntaxException::class, org.json.JSONException::class)
internal fun parseAppUpdate(json: JSONObject): AppUpdate = validateAppUpdate(
    AppUpdate(
        versionCode = json.getLong("versionCode"),
        versionName = json.getString("versionName"),
        apkUrl = json.getString("apkUrl"),
        sha256 = json.getString("sha256")
    )
)

@Suppress("DEPRECATION")
internal fun installedAppVersion(context: android.content.Context): Long {
    val info = context.packageManager.getPackageInfo(context.packageName, 0)
    // longVersionCode exists from API 28; older devices only have the int versionCode, widened to
    // Long.
    return if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.P) {
        info.longVersionCode
    } else {
        info.versionCode.toLong()
    }
}
