/*
 * Draws the settings Scaffold and may overlay two authorization dialogs: one for the microphone
 * and one for chat context. The top bar comes from activity.SettingsScreenTopBar, and the body
 * comes from a SettingsScaffoldContent built from the same state holders. The class keeps no state
 * of its own. Every flag it reads or writes is a State or MutableState owned by the caller, so the
 * dialog callbacks change the caller's screen state directly. The two dialogs are checked in
 * separate if blocks, so both can appear in one composition.
 */
package com.zenletra.ime

import android.Manifest
import android.content.SharedPreferences
import android.provider.Settings
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.foundation.ScrollState
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import kotlinx.coroutines.CoroutineScope

/**
 * Settings screen scaffold, plus the microphone and chat-context authorization dialogs.
 */
class SettingsScreenContent(
    private val audioRequest: Boolean,
    private val audioNeedsAppSettings: MutableState<Boolean>,
    private val activity: SettingsActivity,
    private val audioPermissionRequestAttempts: MutableState<Int>,
    private val audioPermissionHistory: SharedPreferences,
    private val audioPermissionRequestInFlight: MutableState<Boolean>,
    private val audioDialogVisible: MutableState<Boolean>,
    private val recordAudioLauncher: ManagedActivityResultLauncher<String, Boolean>,
    private val contextDialogVisible: MutableState<Boolean>,
    private val contextDialogNeedsAccessibility: MutableState<Boolean>,
    private val destination: MutableState<String>,
    private val themeEditor: MutableState<String?>,
    private val settingsScroll: ScrollState,
    private val customThemes: List<ThemeSpec>,
    private val scope: CoroutineScope,
    private val settings: KeyboardSettings,
    private val colorTheme: State<String>,
    private val appearanceId: State<String>,
    private val darkTheme: State<Boolean>,
    private val hapticKeys: State<Boolean>,
    private val customization: State<AiCustomizationState>,
    private val aiEnabled: State<Boolean>,
    private val contextOptIn: MutableState<Boolean>,
    private val accessibilityEnabled: MutableState<Boolean>,
    private val lexiconFeedbackEnabled: State<Boolean>,
    private val automaticUpdatesEnabled: State<Boolean>,
    private val appUpdateState: MutableState<AppUpdateState>,
    private val audioPermissionGranted: MutableState<Boolean>
) {
    // Runs on each recomposition and reads the current values of the passed states, so changing a
    // holder's value redraws the scaffold and shows or hides the dialogs.
    @Composable
    operator fun invoke() {
        val colorScheme = MaterialTheme.colorScheme
        Scaffold(
            topBar = { activity.SettingsScreenTopBar(destination, themeEditor) },
            containerColor = colorScheme.surfaceVariant,
            content = { innerPadding ->
                SettingsScaffoldContent(
                    settingsScroll,
                    destination,
                    customThemes,
                    themeEditor,
                    scope,
                    settings,
                    colorTheme,
                    appearanceId,
                    darkTheme,
                    activity,
                    hapticKeys,
                    contextDialogNeedsAccessibility,
                    contextDialogVisible,
                    customization,
                    aiEnabled,
                    contextOptIn,
                    accessibilityEnabled,
                    lexiconFeedbackEnabled,
                    automaticUpdatesEnabled,
                    appUpdateState
                )(innerPadding)
            }
        )
        // The microphone dialog shows only while all four conditions hold. Setting the in-flight
        // flag hides it while the system permission prompt is open, and a granted permission keeps
        // it hidden afterwards.
        if (audioRequest && audioDialogVisible.value && !audioPermissionGranted.value && !audioPermissionRequestInFlight.value) {
            // When the permission can no longer be requested in-app, the text and the confirm
            // label point to app settings. Otherwise they explain voice input and offer to request
            // the permission.
            val audioDialogText = if (audioNeedsAppSettings.value) {
                "请前往应用设置，在“权限”中允许麦克风后再使用语音输入。普通键盘输入不受影响。"
            } else {
                "语音输入需要使用麦克风，将你说的话转换为文字。仅在你主动使用语音输入时录音；取消不影响普通键盘输入。"
            }
            val audioConfirmLabel = if (audioNeedsAppSettings.value) {
                "去应用设置"
            } else {
                "去授权"
            }
            // The remember keys are the holder objects, not their values, so the lambda is kept
            // across recompositions and reads each .value only when the button is tapped.
            val onAudioConfirm = remember(
                audioNeedsAppSettings,
                activity,
                audioPermissionRequestAttempts,
                audioPermissionHistory,
                audioPermissionRequestInFlight,
                audioDialogVisible,
                recordAudioLauncher
            ) {
                {
                    // Takes the settings route when audioNeedsAppSettings is true, so the launcher
                    // is not called.
                    if (audioNeedsAppSettings.value) {
                        activity.openAppPermissionSettings()
                    } else {
                        // The attempt is counted and record_audio_requested is persisted before
                        // the launch. The flag is written with apply, so it is saved
                        // asynchronously.
                        audioPermissionRequestAttempts.value += 1
                        audioPermissionHistory.edit()
                            .putBoolean("record_audio_requested", true)
                            .apply()
                        // The request is marked in flight and the dialog is hidden before launch,
                        // so a recomposition during the system prompt does not show the dialog
                        // again.
                        audioPermissionRequestInFlight.value = true
                        audioDialogVisible.value = false
                        recordAudioLauncher.launch(Manifest.permission.RECORD_AUDIO)
                    }
                }
            }
            val onAudioDismiss = remember(
                audioDialogVisible,
                audioRequest,
                activity
            ) {
                {
                    // Dismissing hides the dialog. When the screen was opened for an audio
                    // request, it also finishes the activity.
                    audioDialogVisible.value = false
                    if (audioRequest) {
                        activity.finish()
                    }
                }
            }
            AuthorizationAlertDialog(
                "需要麦克风权限",
                audioDialogText,
                audioConfirmLabel,
                "取消",
                onAudioConfirm,
                onAudioDismiss
            )
        }
        // The context dialog has two modes. The first mode asks for opt-in to reading chat
        // context. The second mode appears when opt-in already exists but the accessibility
        // service is off, and it only sends the user to accessibility settings.
        if (contextDialogVisible.value) {
            val contextDialogTitle = if (contextDialogNeedsAccessibility.value) {
                "需要启用无障碍服务"
            } else {
                "启用聊天上下文辅助？"
            }
            val contextDialogText = if (contextDialogNeedsAccessibility.value) {
                "AixKey 已获得读取聊天上下文的授权，但系统无障碍服务尚未启用。请前往无障碍设置开启服务。"
            } else {
                "AixKey 仅临时读取支持的聊天应用中当前可见的文字，用于生成建议，不会保存屏幕内容。启用后还需在系统无障碍设置中开启服务。"
            }
            val contextConfirmLabel = if (contextDialogNeedsAccessibility.value) {
                "去无障碍设置"
            } else {
                "同意并继续"
            }
            val onContextConfirm = remember(
                contextDialogVisible,
                contextDialogNeedsAccessibility,
                activity
            ) {
                {
                    // Hides the dialog first, so it closes no matter which branch runs.
                    contextDialogVisible.value = false
                    if (contextDialogNeedsAccessibility.value) {
                        activity.openSystemSettings(Settings.ACTION_ACCESSIBILITY_SETTINGS)
                    } else {
                        // The opt-in is stored in the local state and through
                        // KeyboardContext.setEnabled. Accessibility settings open only if the
                        // service is not already enabled, so a user who has it on stays on this
                        // screen.
                        contextOptIn.value = true
                        KeyboardContext.setEnabled(activity, true)
                        if (!accessibilityEnabled.value) {
                            activity.openSystemSettings(Settings.ACTION_ACCESSIBILITY_SETTINGS)
                        }
                    }
                }
            }
            // Cancelling only hides the dialog and leaves the opt-in unchanged.
            val onContextDismiss = remember(contextDialogVisible) {
                {
                    contextDialogVisible.value = false
                }
            }
            AuthorizationAlertDialog(
                contextDialogTitle,
                contextDialogText,
                contextConfirmLabel,
                "取消",
                onContextConfirm,
                onContextDismiss
            )
        }
    }
}
