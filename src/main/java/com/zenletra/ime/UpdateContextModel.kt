/*
 * Runs a context model repository update using this activity.
 */
package com.zenletra.ime

internal suspend fun SettingsActivity.updateContextModel() {
    ContextModelRepository(this).update()
}
