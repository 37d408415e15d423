/*
 * Installs a downloaded and verified app update, tracking its progress in SharedPreferences so
 * that a later process can continue. Top-level pure functions compute the attempt key, the
 * recovery action for a leftover session and the next step. The singleton coordinator reads its
 * preferences, calls these functions under one mutex, and then acts on the result. It can stage a
 * PackageInstaller session, open the unknown-sources settings, relaunch a stored system
 * confirmation, or hand the file to the system installer through a FileProvider uri. Session
 * results come back through onResult and are accepted only if their nonce and session id match the
 * stored ones.
 */
package com.zenletra.ime

import android.content.ClipData
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.content.pm.PackageInstaller
import android.net.Uri
import android.os.Build
import android.os.Process
import android.provider.Settings

import androidx.activity.ComponentActivity
import androidx.core.content.FileProvider
import androidx.core.content.IntentCompat
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver

import java.io.File
import java.io.IOException
import java.lang.ref.WeakReference
import java.util.UUID
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext

/**
 * Identifies one exact build, so a rebuilt package with the same version gets a different key. For
 * example, version 42 with hash "ab12" gives "42:ab12". A different key invalidates the old
 * attempt and permission markers.
 */
internal fun updateInstallKey(update: AppUpdate) =
    "${update.versionCode}:${update.sha256}"

/**
 * A missing path or a directory fails without hashing. Otherwise the file's digest must equal the
 * expected hash string exactly.
 */
internal suspend fun verifiedUpdateInstallFile(
    file: File,
    update: AppUpdate
): Boolean = file.isFile && updateFileSha256(file) == update.sha256

/**
 * Every condition must hold. For example, installed 10, expected 11, archive 11 gives true. The
 * same archive with installed 11 gives false, because the expected version must be strictly newer.
 */
internal fun matchingSelfUpdateArchive(
    packageName: String,
    installedVersion: Long,
    expectedVersion: Long,
    archivePackage: String?,
    archiveVersion: Long?
): Boolean = archivePackage == packageName
    && archiveVersion != null
    && archiveVersion == expectedVersion
    && expectedVersion > installedVersion

/**
 * The settings screen counts as left if an ON_STOP was recorded after it opened, or if it was
 * opened in another process. A process that the system restarted while the user was in settings
 * has a different pid and start-time tag, and a null recorded tag also differs.
 */
internal fun permissionRequestReturned(
    opened: Boolean,
    departed: Boolean,
    requestProcess: String?,
    currentProcess: String
): Boolean = departed || (
    opened && requestProcess != currentProcess
)

/**
 * Shows the retry button again after a restart that lost the in-memory state. This happens only
 * for the key already attempted, and only when retry is flagged, not yet visible, and no system
 * confirmation is waiting.
 */
internal fun restoreUpdateInstallRetry(
    attempted: String?,
    key: String,
    retryRequired: Boolean,
    retryVisible: Boolean,
    systemPending: Boolean
): Boolean = attempted == key && retryRequired && !retryVisible && !systemPending

/**
 * Branch order matters. A stored id whose session is gone, or not yet sealed, was cut off
 * mid-staging. A sealed session of another key is replaced, and a sealed one of this key is kept
 * while its result is awaited. Without an id, a stage left in place means a crash before the
 * session existed, for example during verifying.
 */
internal fun updateSessionRecovery(
    attempted: String?,
    key: String,
    stage: String?,
    hasId: Boolean,
    sessionExists: Boolean,
    sealed: Boolean
) = when {
    hasId && !sessionExists -> UpdateSessionRecovery.INTERRUPTED
    hasId && !sealed -> UpdateSessionRecovery.INTERRUPTED
    hasId && attempted != key -> UpdateSessionRecovery.REPLACE_OLD
    hasId -> UpdateSessionRecovery.KEEP_COMMITTED
    stage in setOf("verifying", "staging", "committing") ->
        UpdateSessionRecovery.INTERRUPTED
    else -> UpdateSessionRecovery.NONE
}

/**
 * The action is written back explicitly, null included, so the rebuilt intent carries the stored
 * action rather than any default that parseUri fills in.
 */
internal fun restoreUpdateInstallIntentIdentity(
    uri: String,
    originalAction: String?
) = Intent.parseUri(uri, Intent.URI_INTENT_SCHEME).apply {
    action = originalAction
}

internal fun updateFileInstallerIntent(
    context: Context,
    file: File
): Intent {
    // getUriForFile throws if no provider with this authority covers the file.
    val uri = FileProvider.getUriForFile(
        context,
        "${context.packageName}.files",
        file
    )
    // The read grant applies to the data uri, and the same uri is also placed in clipData so the
    // grant travels with it.
    return Intent(Intent.ACTION_VIEW)
        .setDataAndType(uri, "application/vnd.android.package-archive")
        .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
        .apply { clipData = ClipData.newRawUri("AixKey update", uri) }
}

/**
 * Priority runs as follows: pending file installer, pending system confirmation, an open
 * permission request for this key, an already attempted key, then the permission state. Outside
 * the foreground only INSTALL can result, and only when installs are allowed. For example, if the
 * permission is pending for this key, not allowed and already opened, the user returning gives
 * RETURN_FROM_PERMISSION, while staying in settings gives NONE. An attempted key with installs
 * allowed gives NONE, so only retry starts it again.
 */
internal fun nextUpdateInstallStep(
    key: String,
    attempted: String?,
    permission: String?,
    permissionOpened: Boolean,
    allowed: Boolean,
    foreground: Boolean,
    systemPending: Boolean,
    permissionReturned: Boolean = true,
    fileInstallerPending: Boolean = false
) = when {
    fileInstallerPending -> if (foreground) UpdateInstallStep.FILE_INSTALLER else UpdateInstallStep.NONE
    systemPending -> if (foreground) UpdateInstallStep.SYSTEM_CONFIRMATION else UpdateInstallStep.NONE
    permission == key -> when {
        allowed -> UpdateInstallStep.INSTALL
        !foreground -> UpdateInstallStep.NONE
        permissionOpened -> if (permissionReturned) UpdateInstallStep.RETURN_FROM_PERMISSION else
            UpdateInstallStep.NONE
        else -> UpdateInstallStep.REQUEST_PERMISSION
    }
    attempted == key -> UpdateInstallStep.NONE
    allowed -> UpdateInstallStep.INSTALL
    foreground -> UpdateInstallStep.REQUEST_PERMISSION
    else -> UpdateInstallStep.NONE
}

/**
 * Installs the ready update once it is verified: through a PackageInstaller session whose result
 * reaches AppUpdateInstallReceiver, after the install permission when it is missing, or through the
 * system installer with a FileProvider uri when no session can take the package. Its progress is
 * kept in [prefs], so a new process picks up where the last one stopped.
 */
class AppUpdateInstallCoordinator private constructor(context: Context) {
    /**
     * Keeps the application context so the process-wide singleton holds no activity.
     */
    internal val app: Context = context.applicationContext
    /**
     * Keys survive process death, and all writes except the departure flag use commit, so a later
     * read under the mutex sees them.
     */
    internal val prefs: SharedPreferences = app.getSharedPreferences("app_update_install", Context.MODE_PRIVATE)
    /**
     * SupervisorJob keeps one failed launch from cancelling the others. The scope is never
     * cancelled.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    /**
     * Serialises advance and handleResult so one step's reads and writes are never interleaved
     * with another's.
     */
    private val steps = Mutex()
    @Volatile private var repository: AppUpdateRepository? = null
    /**
     * Weak, so a destroyed activity can be collected. The stop observer clears it.
     */
    @Volatile private var foreground: WeakReference<ComponentActivity>? = null
    /**
     * Read and written only under the steps mutex.
     */
    private var recovered = false
    // Tells this process from the one that asked for the permission, which the system may end.
    private val process = "${Process.myPid()}:${Process.getStartElapsedRealtime()}"
    /**
     * Only the stopping activity is dropped, because another one may already be the foreground. A
     * stop after the settings screen was opened records the departure.
     */
    private val stopObserver = LifecycleEventObserver { owner, event ->
        if (event == Lifecycle.Event.ON_STOP) {
            if (foreground?.get() === owner) foreground = null
            if (prefs.getBoolean("permission_opened", false)) prefs.edit().putBoolean("departed", true).apply()
        }
    }

    fun attach(repository: AppUpdateRepository) {
        // Attaching the same repository again would launch a second collector.
        if (this.repository === repository) return
        this.repository = repository
        scope.launch { collectUpdateState(repository, this@AppUpdateInstallCoordinator) }
    }

    fun onForeground(activity: ComponentActivity) {
        foreground = WeakReference(activity)
        // Registers the stop observer before advancing, so the departure from a settings screen
        // opened by this advance is seen.
        activity.lifecycle.addObserver(stopObserver)
        scope.launch { advance() }
    }

    /** The install button: a new attempt of the ready update, asking for the permission again if needed. */
    fun retry(activity: ComponentActivity) {
        // Committed before advancing, so the next step no longer sees this key as attempted or as
        // waiting for permission. It installs if allowed and otherwise requests the permission.
        // Pending file-installer and system-confirmation flags are not cleared and still come
        // first.
        prefs.edit().remove("attempted").remove("permission").putBoolean("retry_required", false).commit()
        onForeground(activity)
    }

    fun onResult(intent: Intent, onDone: () -> Unit) {
        scope.launch {
            try {
                steps.withLock { handleResult(intent) }
            } finally {
                // Runs in finally, so the receiver's pending broadcast ends even if handling
                // throws or is cancelled.
                onDone()
            }
        }
    }

    internal suspend fun advance() {
        val repository = repository ?: return
        steps.withLock {
            // With no ready update nothing happens, and recovery waits for a later call.
            val update = repository.readyUpdate() ?: return
            val key = updateInstallKey(update)
            val installer = app.packageManager.packageInstaller
            // Recovery runs before attempted and retry_required are read, because it may rewrite
            // them.
            if (!recovered) {
                recovered = true
                recover(installer, key)
            }
            val attempted = prefs.getString("attempted", null)
            val systemPending = prefs.getString("system_intent", null) != null
            if (restoreUpdateInstallRetry(attempted, key, prefs.getBoolean("retry_required", false),
                    repository.state.value.installRetryAvailable, systemPending)) {
                repository.publish(repository.state.value.copy(installRetryAvailable = true))
            }
            val activity = foreground?.get()
            val opened = prefs.getBoolean("permission_opened", false)
            val step = nextUpdateInstallStep(
                key = key,
                attempted = attempted,
                permission = prefs.getString("permission", null),
                permissionOpened = opened,
                allowed = app.packageManager.canRequestPackageInstalls(),
                foreground = activity != null,
                systemPending = systemPending,
                permissionReturned = permissionRequestReturned(
                    opened, prefs.getBoolean("departed", false), prefs.getString("permission_process", null), process
                ),
                fileInstallerPending = prefs.getBoolean("file_installer", false),
            )
            when (step) {
                UpdateInstallStep.NONE -> Unit
                UpdateInstallStep.INSTALL -> install(installer, repository, update, key)
                UpdateInstallStep.REQUEST_PERMISSION -> {
                    // The request is recorded before settings opens. It is marked as opened only
                    // once launching succeeds, and the process tag lets a restarted process count
                    // as having returned.
                    prefs.edit().putString("permission", key).putBoolean("permission_opened", false)
                        .putBoolean("departed", false).putString("permission_process", process).commit()
                    val shown = activity != null && start(activity, Intent(
                        Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, Uri.parse("package:${app.packageName}")
                    ))
                    if (shown) {
                        prefs.edit().putBoolean("permission_opened", true).commit()
                        repository.publish(repository.state.value.copy(message = "请允许 AixKey 安装应用，返回后继续安装"))
                    } else {
                        // Settings could not be shown, so the attempt is marked and NONE follows
                        // instead of a request loop.
                        permissionRefused(repository, key)
                    }
                }
                // Reached only while installs are still not allowed, because allowed is checked
                // first.
                UpdateInstallStep.RETURN_FROM_PERMISSION -> permissionRefused(repository, key)
                UpdateInstallStep.SYSTEM_CONFIRMATION -> {
                    // With no stored intent, the return leaves advance, and withLock still
                    // releases the mutex.
                    val confirmation = restoreUpdateInstallIntentIdentity(
                        prefs.getString("system_intent", null) ?: return, prefs.getString("system_action", null)
                    )
                    // Removed before launching so the confirmation is shown at most once. A failed
                    // launch offers retry.
                    prefs.edit().remove("system_intent").remove("system_action").commit()
                    if (activity == null || !start(activity, confirmation)) installFailed(repository, "无法打开系统安装确认")
                }
                UpdateInstallStep.FILE_INSTALLER -> {
                    // The flag is cleared and retry is required before launching, because the
                    // system installer reports no outcome back here.
                    prefs.edit().putBoolean("file_installer", false).putBoolean("retry_required", true).commit()
                    val shown = activity != null && start(activity, updateFileInstallerIntent(app, repository.fileFor(update)))
                    repository.publish(repository.state.value.copy(
                        message = if (shown) "已交给系统安装程序，未完成可点击安装重试" else "无法打开系统安装程序，请重试",
                        installRetryAvailable = true,
                    ))
                }
            }
        }
    }

    private suspend fun install(
        installer: PackageInstaller,
        repository: AppUpdateRepository,
        update: AppUpdate,
        key: String,
    ) {
        val nonce = UUID.randomUUID().toString()
        // Each attempt gets a fresh nonce. The state is committed before any work, so a crash
        // leaves a stage that recover reads as interrupted.
        prefs.edit().putString("attempted", key).putString("nonce", nonce).putString("stage", "verifying")
            .remove("permission").remove("permission_opened").remove("departed").remove("session_id")
            .putBoolean("retry_required", false).commit()
        repository.publish(repository.state.value.copy(
            message = "正在校验 ${update.versionName} 更新包…", installRetryAvailable = false
        ))
        if (!verifyReadyUpdate(repository, update, this)) {
            // The stage is cleared so recover does not count a rejected file as an interrupted
            // install.
            prefs.edit().remove("stage").commit()
            repository.invalidateReady(update)
            return
        }
        // -1 marks that no session exists yet, so the failure path abandons only a session it
        // created.
        var sessionId = -1
        try {
            val params = PackageInstaller.SessionParams(PackageInstaller.SessionParams.MODE_FULL_INSTALL)
                .apply { setAppPackageName(app.packageName) }
            sessionId = createInstallSession(installer, params)
            // The id is stored with the staging stage, so a crash mid-write leaves an unsealed
            // session that recover abandons.
            prefs.edit().putInt("session_id", sessionId).putString("stage", "staging").commit()
            advanceInstallSession(installer, sessionId, repository.fileFor(update), this, nonce, repository, update)
            repository.publish(repository.state.value.copy(message = "正在安装 ${update.versionName}…"))
        } catch (exception: CancellationException) {
            // Rethrown so coroutine cancellation is not reported as a failed install.
            throw exception
        } catch (exception: Exception) {
            if (sessionId >= 0) runCatching { installer.abandonSession(sessionId) }
            prefs.edit().remove("session_id").remove("stage").commit()
            // A session that cannot take the package hands the verified file to the system installer.
            if (exception is IOException || exception is SecurityException) {
                // The file installer opens on the next foreground advance through the
                // FILE_INSTALLER step.
                prefs.edit().putBoolean("file_installer", true).commit()
                repository.publish(repository.state.value.copy(message = "${update.versionName} 已下载，打开设置后继续安装"))
            } else {
                installFailed(repository, "更新安装未完成")
            }
        }
    }

    private fun handleResult(intent: Intent) {
        val repository = repository ?: return
        // Only the answer for the session committed last, carrying its nonce, counts.
        val nonce = intent.getStringExtra("nonce") ?: return
        if (nonce != prefs.getString("nonce", null) ||
            intent.getIntExtra(PackageInstaller.EXTRA_SESSION_ID, -1) != prefs.getInt("session_id", -1)
        ) return
        // A missing status is treated as a failure.
        when (intent.getIntExtra(PackageInstaller.EXTRA_STATUS, PackageInstaller.STATUS_FAILURE)) {
            PackageInstaller.STATUS_PENDING_USER_ACTION -> {
                val confirmation = IntentCompat.getParcelableExtra(intent, Intent.EXTRA_INTENT, Intent::class.java) ?: return
                // The confirmation intent is stored as a uri string plus its action, so the next
                // foreground advance can relaunch it. The session id and nonce stay, so the final
                // result still matches.
                prefs.edit().putString("system_intent", confirmation.toUri(Intent.URI_INTENT_SCHEME))
                    .putString("system_action", confirmation.action).commit()
                repository.publish(repository.state.value.copy(message = "请在系统安装界面确认更新"))
            }
            PackageInstaller.STATUS_SUCCESS -> {
                prefs.edit().remove("session_id").remove("stage").remove("nonce").remove("retry_required").commit()
                repository.publish(AppUpdateState(AppUpdatePhase.CURRENT, message = "更新已安装"))
            }
            else -> {
                // With the stored id removed, later broadcasts for this session no longer match.
                prefs.edit().remove("session_id").remove("stage").commit()
                installFailed(
                    repository,
                    intent.getStringExtra(PackageInstaller.EXTRA_STATUS_MESSAGE)?.let { "更新安装未完成：$it" } ?: "更新安装未完成",
                )
            }
        }
    }

    /** A session left by an earlier process: one cut off before its commit, or one of an older update, goes. */
    private fun recover(installer: PackageInstaller, key: String) {
        val sessionId = prefs.getInt("session_id", -1)
        // getSessionInfo returns null for a session that no longer exists.
        val info = if (sessionId >= 0) installer.getSessionInfo(sessionId) else null
        val recovery = updateSessionRecovery(
            attempted = prefs.getString("attempted", null),
            key = key,
            stage = prefs.getString("stage", null),
            hasId = sessionId >= 0,
            sessionExists = info != null,
            sealed = info != null && (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q || info.isSealed),
        )
        // For example, a sealed session of "10:aa" attempted under that key while "11:bb" is ready
        // gives REPLACE_OLD. The session is abandoned without requiring a retry. Interrupted
        // sessions require one.
        if (recovery == UpdateSessionRecovery.INTERRUPTED || recovery == UpdateSessionRecovery.REPLACE_OLD) {
            if (info != null) runCatching { installer.abandonSession(sessionId) }
            prefs.edit().remove("session_id").remove("stage")
                .putBoolean("retry_required", recovery == UpdateSessionRecovery.INTERRUPTED).commit()
        }
    }

    private fun permissionRefused(repository: AppUpdateRepository, key: String) {
        prefs.edit().remove("permission").remove("permission_opened").remove("departed")
            .putString("attempted", key).commit()
        installFailed(repository, "未获得安装权限，允许后点击安装")
    }

    private fun installFailed(repository: AppUpdateRepository, message: String) {
        prefs.edit().putBoolean("retry_required", true).commit()
        repository.publish(repository.state.value.copy(message = message, installRetryAvailable = true))
    }

    /**
     * Launches on the main thread. Any exception, such as a missing handler activity, counts as
     * not shown.
     */
    private suspend fun start(activity: ComponentActivity, intent: Intent): Boolean = withContext(Dispatchers.Main) {
        runCatching { activity.startActivity(intent) }.isSuccess
    }

    companion object {
        @Volatile private var instance: AppUpdateInstallCoordinator? = null

        /**
         * Double-checked creation. Only the first caller's application context is kept.
         */
        fun get(context: Context): AppUpdateInstallCoordinator = instance ?: synchronized(this) {
            instance ?: AppUpdateInstallCoordinator(context).also { instance = it }
        }
    }
}
