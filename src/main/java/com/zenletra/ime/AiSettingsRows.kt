/*
 * Builds the three AI rows of the settings screen from state owned by the caller. The first row
 * opens the customization activity. The second has no click handler and shows only a summary. The
 * third runs a consent flow: it writes the two dialog states that the caller reads to show a
 * dialog, and its subtitle shows which of two gates is still closed, the in-app opt-in or the
 * system accessibility service.
 */
package com.zenletra.ime

import android.content.Intent
import android.provider.Settings
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import kotlinx.coroutines.CoroutineScope

@Composable
internal fun AiSettingsRows(
    activity: SettingsActivity,
    contextDialogNeedsAccessibility: MutableState<Boolean>,
    contextDialogVisible: MutableState<Boolean>,
    customization: State<AiCustomizationState>,
    scope: CoroutineScope,
    settings: KeyboardSettings,
    aiEnabled: State<Boolean>,
    contextOptIn: MutableState<Boolean>,
    accessibilityEnabled: MutableState<Boolean>,
) {
    SettingRow(
        title = "AI 表达与人设",
        subtitle = "管理当前人设、表达风格和开场分类",
        onClick = { activity.startActivity(Intent(activity, AiCustomizationActivity::class.java)) },
        valueContent = { AiCustomizationSummary(customization) },
    )
    // With no onClick, this row reacts only through the controls inside its value content.
    SettingRow(
        title = "AI 建议",
        subtitle = "回复润色、语境联想和智能续写",
        valueContent = { AiSuggestionSummary(scope, settings, aiEnabled) },
    )
    // The opt-in is checked first, so a missing opt-in is reported even when the system service is
    // already on; only both being true gives the enabled text.
    val contextSubtitle = when {
        !contextOptIn.value -> "应用未授权读取；开启后仍需在系统无障碍设置中启用服务"
        !accessibilityEnabled.value -> "应用已授权，但系统服务未启用；点开系统设置完成启用"
        else -> "已启用，仅在支持的聊天应用中临时处理可见文字"
    }
    SettingRow(
        title = "聊天上下文辅助",
        subtitle = contextSubtitle,
        onClick = {
            // Show the consent dialog until both the in-app opt-in and the system service are enabled
            if (!contextOptIn.value) {
                // False puts the dialog in its opt-in-only mode, because the system service step
                // is not needed yet.
                contextDialogNeedsAccessibility.value = false
                contextDialogVisible.value = true
            } else if (!accessibilityEnabled.value) {
                // The opt-in is already granted, so the dialog is shown in its mode that points to
                // the system accessibility service.
                contextDialogNeedsAccessibility.value = true
                contextDialogVisible.value = true
            } else {
                // With both gates open, a click goes straight to the system accessibility settings
                // page.
                activity.openSystemSettings(Settings.ACTION_ACCESSIBILITY_SETTINGS)
            }
        },
        valueContent = { ContextAssistSummary(activity, contextDialogNeedsAccessibility, contextDialogVisible, contextOptIn) },
    )
}
