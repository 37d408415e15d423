/*
 * Creates a PackageInstaller session from the given params and returns its session ID.
 */
package com.zenletra.ime

import android.content.pm.PackageInstaller

internal suspend fun createInstallSession(
    installer: PackageInstaller,
    params: PackageInstaller.SessionParams,
): Int = installer.createSession(params)
