/*
 * Asks the settings to delete an unreferenced theme draft image, ignoring any IOException.
 */
package com.zenletra.ime

import java.io.IOException

internal suspend fun deleteDraftImageFile(
    settings: KeyboardSettings,
    file: String
) {
    try {
        settings.deleteUnreferencedThemeDraftImage(file)
    } catch (error: IOException) {
        // Best-effort cleanup only.
    }
}
