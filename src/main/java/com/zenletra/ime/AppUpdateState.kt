/*
 * Immutable snapshot of app-update progress; busy holds while waiting, checking or downloading,
 * and percent is capped at 99 during the downloading phase.
 */
package com.zenletra.ime

data class AppUpdateState(
    val phase: AppUpdatePhase = AppUpdatePhase.IDLE,
    val update: AppUpdate? = null,
    val downloaded: Long = 0,
    val total: Long = -1,
    val message: String = "检查 AixKey 新版本",
    val installRetryAvailable: Boolean = false
) {
    val busy: Boolean get() = phase in setOf(AppUpdatePhase.WAITING, AppUpdatePhase.CHECKING, AppUpdatePhase.DOWNLOADING)
    val percent: Int? get() = updateDownloadPercent(downloaded, total)?.let {
        if (phase == AppUpdatePhase.DOWNLOADING) it.coerceAtMost(99) else it
    }
}
