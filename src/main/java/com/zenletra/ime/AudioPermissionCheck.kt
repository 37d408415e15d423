/*
 * Refreshes the record-audio permission flag, then either closes the activity or opens the
 * permission dialog. If audio was requested and permission is now held, it hides the dialog and
 * finishes. Otherwise, on the first pass only, it shows the dialog.
 */
package com.zenletra.ime

import android.Manifest
import androidx.compose.runtime.MutableState

internal fun SettingsActivity.audioPermissionCheck(
    audioRequest: Boolean,
    audioPermissionGranted: MutableState<Boolean>,
    audioDialogVisible: MutableState<Boolean>,
    audioPermissionNoticeShown: MutableState<Boolean>,
    audioPermissionRequestAttempts: MutableState<Int>,
    audioNeedsAppSettings: MutableState<Boolean>,
) {
    audioPermissionGranted.value = hasRecordAudioPermission()
    if (audioRequest && audioPermissionGranted.value) {
        audioDialogVisible.value = false
        finish()
    } else if (audioRequest && !audioPermissionNoticeShown.value) {
        audioPermissionNoticeShown.value = true
        // Uses the attempt count and the rationale flag to decide whether only the app settings
        // page can grant the permission.
        audioNeedsAppSettings.value = audioPermissionNeedsAppSettings(
            audioPermissionRequestAttempts.value,
            shouldShowRequestPermissionRationale(Manifest.permission.RECORD_AUDIO),
        )
        audioDialogVisible.value = true
    }
}
