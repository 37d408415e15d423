package com.zenletra.ime

import android.provider.Settings
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.stringResource
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/** The 输入法 section: enabling and choosing the input method in the system settings. */
@Composable
internal fun inputMethodContent(activity: SettingsActivity) {
    SettingRow(
        title = "输入法管理",
        subtitle = "在系统设置中启用 AixKey 并设为默认输入法",
        onClick = { activity.openSystemSettings(Settings.ACTION_INPUT_METHOD_SETTINGS) },
        valueContent = { Chevron() },
    )
}

/** The 键盘外观 section; every choice is stored in KeyboardSettings, which the keyboard collects. */
@Composable
internal fun keyboardAppearanceContent(
    destination: MutableState<String>,
    settings: KeyboardSettings,
    customThemes: List<ThemeSpec>,
    appearanceId: State<String>,
    colorTheme: State<String>,
    scope: CoroutineScope,
    darkTheme: State<Boolean>,
    hapticKeys: State<Boolean>,
) {
    SettingRow(
        title = "键盘主题",
        subtitle = currentThemeName(appearanceId.value, colorTheme.value, customThemes),
        onClick = { destination.value = "theme" },
        valueContent = { Chevron() },
    )
    SettingRow(title = "深色模式", valueContent = {
        Switch(checked = darkTheme.value, onCheckedChange = { scope.launch { applyDarkTheme(settings, it) } })
    })
    val threeD by settings.threeDEnabled.collectAsState(initial = false)
    SettingRow(title = "立体按键", subtitle = "按键带立体边缘", valueContent = {
        Switch(checked = threeD, onCheckedChange = { scope.launch { settings.setThreeD(it) } })
    })
    SettingRow(title = "按键反馈震动", valueContent = {
        Switch(checked = hapticKeys.value, onCheckedChange = { scope.launch { settings.setHaptic(it) } })
    })
    val dictationStyle by settings.dictationStyle.collectAsState(initial = DictationVisualStyle.WAVEFORM)
    var styleMenu by remember { mutableStateOf(false) }
    SettingRow(
        title = stringResource(R.string.dictation_style_title),
        icon = ImeIcon.Microphone,
        onClick = { styleMenu = true },
        valueContent = {
            Text(stringResource(dictationStyle.label), color = MaterialTheme.colorScheme.primary)
            DropdownMenu(expanded = styleMenu, onDismissRequest = { styleMenu = false }) {
                DictationVisualStyle.entries.forEach { style ->
                    DropdownMenuItem(
                        text = { Text(stringResource(style.label)) },
                        onClick = {
                            styleMenu = false
                            scope.launch { settings.setDictationStyle(style) }
                        },
                    )
                }
            }
        },
    )
}

/** Current persona of the AI customization, shown beside the row that opens that screen. */
@Composable
internal fun AiCustomizationSummary(customization: State<AiCustomizationState>) {
    Text(customization.value.getCurrentPersona().name, color = MaterialTheme.colorScheme.onSurfaceVariant)
    Chevron()
}

/** AI on/off; while it is off, the keyboard's AI button turns it on again. */
@Composable
internal fun AiSuggestionSummary(scope: CoroutineScope, settings: KeyboardSettings, aiEnabled: State<Boolean>) {
    Switch(checked = aiEnabled.value, onCheckedChange = { scope.launch { settings.setAi(it) } }, Modifier.testTag("ai_enabled"))
}

/** Switching on asks for consent first (the dialog of SettingsScreenContent); switching off withdraws it. */
@Composable
internal fun ContextAssistSummary(
    activity: SettingsActivity,
    contextDialogNeedsAccessibility: MutableState<Boolean>,
    contextDialogVisible: MutableState<Boolean>,
    contextOptIn: MutableState<Boolean>,
) {
    Switch(
        checked = contextOptIn.value,
        onCheckedChange = { on ->
            if (on) {
                contextDialogNeedsAccessibility.value = false
                contextDialogVisible.value = true
            } else {
                contextOptIn.value = false
                KeyboardContext.setEnabled(activity, false)
            }
        },
    )
}

@Composable
internal fun AuthorizationAlertDialog(
    title: String,
    text: String,
    confirmLabel: String,
    dismissLabel: String,
    onConfirm: () -> Unit,
    onDismiss: () -> Unit,
) {
    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text(title) },
        text = { Text(text) },
        confirmButton = { TextButton(onConfirm) { Text(confirmLabel) } },
        dismissButton = { TextButton(onDismiss) { Text(dismissLabel) } },
    )
}
