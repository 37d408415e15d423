/*
 * Two navigation rows that hand off to system screens through SettingsActivity helpers: one opens
 * the app's permission page and the other opens the accessibility settings list.
 */
package com.zenletra.ime

import android.provider.Settings
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

@Composable
internal fun AppPermissionRows(activity: SettingsActivity) {
    SettingRow(
        title = "应用权限设置",
        subtitle = "管理麦克风等 AixKey 应用权限",
        onClick = activity::openAppPermissionSettings,
        valueContent = { Text("›", style = MaterialTheme.typography.titleMedium, color = MaterialTheme.colorScheme.onSurfaceVariant) },
    )
    SettingRow(
        title = "无障碍服务设置",
        subtitle = "开启或关闭聊天上下文辅助服务",
        onClick = { activity.openSystemSettings(Settings.ACTION_ACCESSIBILITY_SETTINGS) },
        valueContent = { Text("›", style = MaterialTheme.typography.titleMedium, color = MaterialTheme.colorScheme.onSurfaceVariant) },
    )
}
