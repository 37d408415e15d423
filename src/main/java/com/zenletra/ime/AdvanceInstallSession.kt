package com.zenletra.ime

import android.app.PendingIntent
import android.content.Intent
import android.content.pm.PackageInstaller
import android.os.Build
import java.io.File

internal suspend fun advanceInstallSession(
    installer: PackageInstaller,
    sessionId: Int,
    file: File,
    coordinator: AppUpdateInstallCoordinator,
    nonce: String,
    repository: AppUpdateRepository,
    update: AppUpdate,
) {
    installer.openSession(sessionId).use { session ->
        file.inputStream().use { input ->
            session.openWrite("base.apk", 0, file.length()).use { output ->
                input.copyTo(output)
                // Flushes the written APK to storage before the session can be committed.
                session.fsync(output)
            }
        }

        val callback = Intent(
            coordinator.app,
            AppUpdateInstallReceiver::class.java,
        ).putExtra("nonce", nonce)
        // The installer fills in status extras, so the intent must be mutable on API 31+.
        val flags = PendingIntent.FLAG_UPDATE_CURRENT or
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) PendingIntent.FLAG_MUTABLE else 0
        // Abort if the pending update was replaced or left the READY phase while the APK was being written.
        if (repository.readyUpdate() != update || repository.state.value.phase != AppUpdatePhase.READY) {
            error("Update request changed before installation commit")
        }
        // commit() writes synchronously, so the stage is saved before the install result can
        // arrive.
        coordinator.prefs.edit().putString("stage", "committing").commit()
        // sessionId as request code keeps each session's pending intent distinct, and
        // FLAG_UPDATE_CURRENT refreshes the nonce.
        session.commit(
            PendingIntent.getBroadcast(
                coordinator.app,
                sessionId,
                callback,
                flags,
            ).intentSender,
        )
    }
}
