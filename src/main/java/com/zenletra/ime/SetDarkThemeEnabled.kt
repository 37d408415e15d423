/*
 * Suspending service extension that stores the dark theme flag through settings.
 */
package com.zenletra.ime

internal suspend fun AixKeyboardService.setDarkThemeEnabled(enabled: Boolean) {
    settings.setDarkTheme(enabled)
}
