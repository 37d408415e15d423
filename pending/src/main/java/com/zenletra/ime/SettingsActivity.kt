package com.zenletra.ime

import android.Manifest
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Bundle
import android.provider.Settings
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

class SettingsActivity : ComponentActivity() {
    companion object {
        const val OPEN_AI_CUSTOMIZATION = "open_ai_customization"
        const val REQUEST_RECORD_AUDIO = "request_record_audio"
    }

    internal var updater: AppUpdateManager? = null
    /**
     * Counter bumped on each new intent that does not open AI customization, so observers of this
     * state see a change even when the same extras arrive again.
     */
    internal var permissionRequestGeneration by mutableStateOf(0L)
        private set

    internal fun hasRecordAudioPermission(): Boolean =
        checkSelfPermission(Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_GRANTED

    internal fun openAppPermissionSettings() {
        openSystemSettings(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, appDetailsUri = true)
    }

    private fun openSystemSettings(action: String, appDetailsUri: Boolean = false) {
        val intent = Intent(action)
        if (appDetailsUri) intent.data = Uri.parse("package:$packageName")
        // If the requested settings screen cannot be started, the general system settings screen
        // is opened instead.
        runCatching { startActivity(intent) }.onFailure {
            startActivity(Intent(Settings.ACTION_SETTINGS))
        }
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // Replaces the stored intent so later reads of intent see the newest extras.
        setIntent(intent)
        if (intent.getBooleanExtra(OPEN_AI_CUSTOMIZATION, false)) {
            startActivity(Intent(this, AiCustomizationActivity::class.java))
        } else {
            permissionRequestGeneration += 1
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        VoiceBaseModelActions.ensureStarted(this)
        if (intent.getBooleanExtra(OPEN_AI_CUSTOMIZATION, false)) {
            startActivity(Intent(this, AiCustomizationActivity::class.java))
            // Finishing here keeps this activity from staying underneath AI customization; no
            // settings content is set.
            finish()
            return
        }
        val settings = KeyboardSettings(this)
        val aiCustomizationStore = AiCustomizationStore(this)
        setContent {
            SettingsContent(settings, aiCustomizationStore, this)
        }
    }
}
