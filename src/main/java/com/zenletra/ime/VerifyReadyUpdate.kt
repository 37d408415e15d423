/*
 * Checks that an update's downloaded file passes verification, then parses it as an APK and
 * matches its package name and version code against this app and the expected update.
 */
package com.zenletra.ime

import android.os.Build

internal suspend fun verifyReadyUpdate(
    repository: AppUpdateRepository,
    update: AppUpdate,
    coordinator: AppUpdateInstallCoordinator,
): Boolean {
    val file = repository.fileFor(update)
    if (!verifiedUpdateInstallFile(file, update)) return false
    val archive = coordinator.app.packageManager.getPackageArchiveInfo(file.absolutePath, 0)
    // Stays null when the archive cannot be parsed; longVersionCode exists only on API 28 and
    // later.
    val versionCode =
        archive?.let { info ->
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                info.longVersionCode
            } else {
                @Suppress("DEPRECATION")
                info.versionCode.toLong()
            }
        }
    return matchingSelfUpdateArchive(
        packageName = coordinator.app.packageName,
        installedVersion = installedAppVersion(coordinator.app),
        expectedVersion = update.versionCode,
        archivePackage = archive?.packageName,
        archiveVersion = versionCode,
    )
}
