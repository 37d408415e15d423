package com.zenletra.ime

import android.Manifest
import android.content.Context
import androidx.activity.compose.BackHandler
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.rememberScrollState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.map

/**
 * The settings screen: collects the stored settings, keeps the screen's own state and the
 * microphone-permission flow of [SettingsActivity.REQUEST_RECORD_AUDIO], and shows
 * SettingsScreenContent in the keyboard's palette.
 */
@Composable
internal fun SettingsContent(
    settings: KeyboardSettings,
    aiCustomizationStore: AiCustomizationStore,
    activity: SettingsActivity,
) {
    val colorTheme = remember(settings) { settings.colorThemeId.map { it ?: "warm" } }.collectAsState("warm")
    val appearanceId = remember(settings) { settings.appearanceId.map { it ?: "" } }.collectAsState("")
    val darkTheme = remember(settings) { settings.darkThemeEnabled.map { it ?: false } }.collectAsState(false)
    val hapticKeys = settings.hapticEnabled.collectAsState(true)
    val aiEnabled = settings.aiEnabled.collectAsState(true)
    val lexiconFeedbackEnabled = settings.lexiconFeedbackEnabled.collectAsState(true)
    val automaticUpdatesEnabled = settings.automaticUpdatesEnabled.collectAsState(true)
    val customThemesJson = settings.customThemesJson.collectAsState(null)
    val customThemes = remember(customThemesJson.value) { decodeCustomThemes(customThemesJson.value ?: "") }
    val customization = aiCustomizationStore.state.collectAsState(AiCustomizationState())

    val scope = rememberCoroutineScope()
    val settingsScroll = rememberScrollState()
    val destination = remember { mutableStateOf("settings") }
    val themeEditor = remember { mutableStateOf<String?>(null) }
    val appUpdateState = remember { mutableStateOf(AppUpdateState()) }
    DisposableEffect(activity) {
        activity.updater = AppUpdateManager(activity) { appUpdateState.value = it }
        UpdaterDisposable(activity)
    }
    // The automatic check reads the stored flag: automaticUpdatesEnabled holds its default until then.
    LaunchedEffect(activity) { activity.checkForUpdates(mutableStateOf(settings.automaticUpdatesEnabled.first())) }

    // Opening the settings also looks for a newer context model (at most every six hours).
    LaunchedEffect(Unit) { activity.updateContextModel() }

    val contextOptIn = remember { mutableStateOf(KeyboardContext.isEnabled(activity)) }
    val accessibilityEnabled = remember { mutableStateOf(KeyboardContext.isAccessibilityServiceEnabled(activity)) }
    val contextDialogVisible = remember { mutableStateOf(false) }
    val contextDialogNeedsAccessibility = remember { mutableStateOf(false) }

    // Reading the generation makes a new request_record_audio intent run the check again.
    val generation = activity.permissionRequestGeneration
    val audioRequest = remember(generation) {
        activity.intent.getBooleanExtra(SettingsActivity.REQUEST_RECORD_AUDIO, false)
    }
    val audioPermissionHistory = remember { activity.getSharedPreferences("audio_permission", Context.MODE_PRIVATE) }
    val audioPermissionRequestAttempts = remember {
        mutableIntStateOf(if (audioPermissionHistory.getBoolean("record_audio_requested", false)) 1 else 0)
    }
    val audioPermissionGranted = remember { mutableStateOf(activity.hasRecordAudioPermission()) }
    val audioPermissionRequestInFlight = remember { mutableStateOf(false) }
    val audioDialogVisible = remember { mutableStateOf(false) }
    val audioPermissionNoticeShown = remember(generation) { mutableStateOf(false) }
    val audioNeedsAppSettings = remember { mutableStateOf(false) }
    val recordAudioLauncher = rememberLauncherForActivityResult(ActivityResultContracts.RequestPermission()) {
        audioPermissionRequestInFlight.value = false
        // A refusal shows the dialog again, now pointing to the app settings when asking no longer helps.
        audioPermissionNoticeShown.value = false
        activity.audioPermissionCheck(
            audioRequest, audioPermissionGranted, audioDialogVisible, audioPermissionNoticeShown,
            audioPermissionRequestAttempts, audioNeedsAppSettings,
        )
    }
    LaunchedEffect(generation) {
        activity.audioPermissionCheck(
            audioRequest, audioPermissionGranted, audioDialogVisible, audioPermissionNoticeShown,
            audioPermissionRequestAttempts, audioNeedsAppSettings,
        )
    }
    // Coming back from the system's app or accessibility settings re-reads the grant and the service.
    DisposableEffect(activity, audioRequest) {
        val observer = LifecycleEventObserver { _, event ->
            if (event == Lifecycle.Event.ON_RESUME) accessibilityEnabled.value = KeyboardContext.isAccessibilityServiceEnabled(activity)
            if (event == Lifecycle.Event.ON_RESUME && !audioPermissionRequestInFlight.value) {
                activity.audioPermissionCheck(
                    audioRequest, audioPermissionGranted, audioDialogVisible, audioPermissionNoticeShown,
                    audioPermissionRequestAttempts, audioNeedsAppSettings,
                )
            }
        }
        activity.lifecycle.addObserver(observer)
        LifecycleObserverDisposable(activity, observer)
    }
    BackHandler(enabled = destination.value != "settings" && themeEditor.value == null) {
        destination.value = "settings"
    }

    AixKeySettingsTheme(dark = darkTheme.value, colorTheme = colorTheme.value) {
        SettingsScreenContent(
            audioRequest,
            audioNeedsAppSettings,
            activity,
            audioPermissionRequestAttempts,
            audioPermissionHistory,
            audioPermissionRequestInFlight,
            audioDialogVisible,
            recordAudioLauncher,
            contextDialogVisible,
            contextDialogNeedsAccessibility,
            destination,
            themeEditor,
            settingsScroll,
            customThemes,
            scope,
            settings,
            colorTheme,
            appearanceId,
            darkTheme,
            hapticKeys,
            customization,
            aiEnabled,
            contextOptIn,
            accessibilityEnabled,
            lexiconFeedbackEnabled,
            automaticUpdatesEnabled,
            appUpdateState,
            audioPermissionGranted,
        )()
    }
}
