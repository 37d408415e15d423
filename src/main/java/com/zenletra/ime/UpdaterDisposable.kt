/*
 * On dispose, calls dispose on the activity's updater, if any, then sets that field to null.
 */
package com.zenletra.ime

import androidx.compose.runtime.DisposableEffectResult

class UpdaterDisposable(private val activity: SettingsActivity) : DisposableEffectResult {
    override fun dispose() {
        activity.updater?.dispose()
        activity.updater = null
    }
}
