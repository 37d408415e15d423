package com.zenletra.ime

import org.json.JSONObject

internal const val APP_UPDATE_WORK = "aixkey-app-update"

internal fun reconcileUpdateWork(
    state: AppUpdateState,
    workState: androidx.work.WorkInfo.State?,
    ready: AppUpdate?,
    readyBytes: Long
): AppUpdateState {
    // Only WAITING, CHECKING and DOWNLOADING are reconciled; every other phase is returned
    // unchanged.
    if (!state.busy) return state
    return when (workState) {
        // An existing WAITING message is kept rather than overwritten.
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
            // A finished download wins over SUCCEEDED or a missing work state, and it reports
            // readyBytes of readyBytes as complete.
            ready != null -> AppUpdateState(
                AppUpdatePhase.READY, ready, readyBytes, readyBytes,
                "${ready.versionName} 已下载，正在准备自动安装…"
            )

            // SUCCEEDED with nothing ready falls back to CURRENT.
            workState == androidx.work.WorkInfo.State.SUCCEEDED -> AppUpdateState(
                AppUpdatePhase.CURRENT, message = "检查已完成，可重新检查更新"
            )

            else -> AppUpdateState(AppUpdatePhase.FAILED, message = "上次下载已中断，请重新检查更新")
        }
    }
}

internal fun appUpdateJson(update: AppUpdate): JSONObject = JSONObject()
    .put("versionCode", update.versionCode)
    .put("versionName", update.versionName)
    .put("apkUrl", update.apkUrl)
    .put("sha256", update.sha256)

/**
 * Missing or mistyped fields throw JSONException before validateAppUpdate runs.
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
    // longVersionCode exists only from API 28; older releases expose just the int versionCode.
    return if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.P) {
        info.longVersionCode
    } else {
        info.versionCode.toLong()
    }
}
