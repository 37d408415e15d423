/*
 * Binds a settings activity to the shared update repository and install coordinator. It forwards
 * state to a callback, runs at most one automatic check, and passes resume and install actions to
 * the coordinator.
 */
package com.zenletra.ime

import androidx.lifecycle.Lifecycle

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch

class AppUpdateManager(
    private val activity: SettingsActivity,
    onState: (AppUpdateState) -> Unit
) {
    private val repository = AppUpdateRepository.get(activity.applicationContext)
    private val installer = AppUpdateInstallCoordinator.get(activity)
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main.immediate)
    private var automaticCheckAttempted = false

    init {
        // Collects on the main thread until dispose cancels the scope.
        scope.launch { repository.state.collect { onState(it) } }
        // A manager created after resume registers the activity as foreground at once.
        if (activity.lifecycle.currentState.isAtLeast(Lifecycle.State.RESUMED))
            installer.onForeground(activity)
    }

    fun checkAutomatically(enabled: Boolean) {
        if (!shouldCheckForUpdate(enabled, automaticCheckAttempted)) return
        automaticCheckAttempted = true
        checkAndDownload()
    }

    fun checkAndDownload() = repository.checkAndDownload()

    fun cancelDownload() = repository.cancel()

    fun installReadyUpdate(requestPermission: Boolean = true) {
        // Always starts a fresh attempt through retry, which asks for the permission again when it
        // is missing.
        installer.retry(activity)
    }

    fun onResume() = installer.onForeground(activity)

    fun dispose() = scope.cancel()
}

/**
 * Both values must be non-null and equal, so null and null give false.
 */
internal fun shouldResumeUpdateInstall(
    requested: AppUpdate?,
    ready: AppUpdate?
): Boolean = requested != null && requested == ready
