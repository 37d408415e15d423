/*
 * Runs the updater's automatic check with the current preference, if an updater exists.
 */
package com.zenletra.ime

import androidx.compose.runtime.State

internal fun SettingsActivity.checkForUpdates(automaticUpdatesEnabled: State<Boolean>) {
    updater?.checkAutomatically(automaticUpdatesEnabled.value)
}
