package com.zenletra.ime

import android.content.ClipData
import android.content.Context
import android.content.Intent

import androidx.core.content.FileProvider

import java.io.File

/**
 * Including the sha256 makes a rebuilt file with the same versionCode a different key, e.g.
 * "42:ab12…" vs "42:cd34…".
 */
internal fun updateInstallKey(update: AppUpdate) =
    "${update.versionCode}:${update.sha256}"

/**
 * Short-circuits to false without hashing when the path is missing or is a directory.
 */
internal suspend fun verifiedUpdateInstallFile(
    file: File,
    update: AppUpdate
): Boolean = file.isFile && updateFileSha256(file) == update.sha256

/**
 * A null archive version always fails, and equal installed and expected versions fail too, so a
 * downgrade or reinstall is never accepted.
 */
internal fun matchingSelfUpdateArchive(
    packageName: String,
    installedVersion: Long,
    expectedVersion: Long,
    archivePackage: String?,
    archiveVersion: Long?
): Boolean = archivePackage == packageName
    && archiveVersion != null
    && archiveVersion == expectedVersion
    && expectedVersion > installedVersion

/**
 * Leaving the app alone counts as a return. Otherwise the settings screen must have opened and the
 * process must differ from the one that made the request.
 */
internal fun permissionRequestReturned(
    opened: Boolean,
    departed: Boolean,
    requestProcess: String?,
    currentProcess: String
): Boolean = departed || (
    opened && requestProcess != currentProcess
)

internal fun restoreUpdateInstallRetry(
    attempted: String?,
    key: String,
    retryRequired: Boolean,
    retryVisible: Boolean,
    systemPending: Boolean
): Boolean = attempted == key && retryRequired && !retryVisible && !systemPending

internal fun updateSessionRecovery(
    attempted: String?,
    key: String,
    stage: String?,
    hasId: Boolean,
    sessionExists: Boolean,
    sealed: Boolean
) = when {
    // Order matters: a missing or unsealed session is interrupted before the key is compared.
    hasId && !sessionExists -> UpdateSessionRecovery.INTERRUPTED
    hasId && !sealed -> UpdateSessionRecovery.INTERRUPTED
    hasId && attempted != key -> UpdateSessionRecovery.REPLACE_OLD
    hasId -> UpdateSessionRecovery.KEEP_COMMITTED
    // With no session id, being mid-flow in one of these stages means the work was cut off.
    stage in setOf("verifying", "staging", "committing") ->
        UpdateSessionRecovery.INTERRUPTED
    else -> UpdateSessionRecovery.NONE
}

internal fun restoreUpdateInstallIntentIdentity(
    uri: String,
    originalAction: String?
) = Intent.parseUri(uri, Intent.URI_INTENT_SCHEME).apply {
    // This overwrites any action from the URI, even with null.
    action = originalAction
}

internal fun updateFileInstallerIntent(
    context: Context,
    file: File
): Intent {
    // The authority must match the FileProvider declared as packageName plus ".files".
    val uri = FileProvider.getUriForFile(
        context,
        "${context.packageName}.files",
        file
    )
    return Intent(Intent.ACTION_VIEW)
        .setDataAndType(uri, "application/vnd.android.package-archive")
        .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
        .apply { clipData = ClipData.newRawUri("AixKey update", uri) }
}

internal fun nextUpdateInstallStep(
    key: String,
    attempted: String?,
    permission: String?,
    permissionOpened: Boolean,
    allowed: Boolean,
    foreground: Boolean,
    systemPending: Boolean,
    permissionReturned: Boolean = true,
    fileInstallerPending: Boolean = false
) = when {
    // Pending installer or system prompts win over everything else, and they surface only in the
    // foreground.
    fileInstallerPending -> if (foreground) UpdateInstallStep.FILE_INSTALLER else UpdateInstallStep.NONE
    systemPending -> if (foreground) UpdateInstallStep.SYSTEM_CONFIRMATION else UpdateInstallStep.NONE
    permission == key -> when {
        allowed -> UpdateInstallStep.INSTALL
        !foreground -> UpdateInstallStep.NONE
        permissionOpened -> if (permissionReturned) UpdateInstallStep.RETURN_FROM_PERMISSION else
            UpdateInstallStep.NONE
        else -> UpdateInstallStep.REQUEST_PERMISSION
    }
    // A key that was already attempted is not retried automatically.
    attempted == key -> UpdateInstallStep.NONE
    allowed -> UpdateInstallStep.INSTALL
    foreground -> UpdateInstallStep.REQUEST_PERMISSION
    else -> UpdateInstallStep.NONE
}
