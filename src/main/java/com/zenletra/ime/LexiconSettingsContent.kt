/*
 * Builds the lexicon and update part of the settings screen as four rows: a feedback switch, the
 * installed lexicon version, an automatic-update switch and the app version row.
 */
package com.zenletra.ime

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.getValue
import androidx.compose.runtime.produceState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

@Composable
internal fun LexiconSettingsContent(
    activity: SettingsActivity,
    scope: CoroutineScope,
    lexiconFeedbackEnabled: State<Boolean>,
    settings: KeyboardSettings,
    automaticUpdatesEnabled: State<Boolean>,
    appUpdateState: MutableState<AppUpdateState>,
) {
    SettingRow(
        title = "反馈数据优化",
        subtitle = "低频提交公共关系编号、次数及不关联账号的随机安装编号，不提交原文或新词；关闭清除待提交统计。",
        valueContent = { LexiconFeedbackSwitch(scope, activity, lexiconFeedbackEnabled) },
    )
    // Reads the installed lexicon version off the main thread; a failed read leaves it unknown.
    val lexiconVersion by
        produceState<Long?>(initialValue = null) {
            // produceState has no keys, so this read runs once while the composable stays in
            // composition, not on every recomposition.
            value =
                withContext(Dispatchers.IO) {
                    runCatching { LexiconDatabaseRepository(activity).installedVersion() }
                        .getOrNull()
                }
        }
    // While the version is null the subtitle shows the loading text, and it stays there if the
    // read failed.
    SettingRow(
        title = "词库版本",
        subtitle =
            lexiconVersion?.let { "中英文词库 v$it" } ?: "正在读取词库版本…",
        valueContent = {},
    )
    SettingRow(
        title = "自动检查更新",
        subtitle =
            "每次打开设置时检查一次；后台断点续传，网络中断自动重试；完成后自动打开系统安装流程",
        valueContent = {
            AutomaticUpdatesSwitch(
                scope,
                settings,
                automaticUpdatesEnabled,
            )
        },
    )
    // Reading .value during composition subscribes this function to appUpdateState, so each new
    // state redraws the update row.
    val appUpdateUiState = appUpdateState.value
    // Each callback uses a safe call, so when activity.updater is null a tap does nothing.
    AppVersionUpdateRow(
        state = appUpdateUiState,
        onCheck = {
            activity.updater?.checkAndDownload()
        },
        onInstall = {
            activity.updater?.installReadyUpdate()
        },
        onCancel = {
            activity.updater?.cancelDownload()
        },
    )
}
