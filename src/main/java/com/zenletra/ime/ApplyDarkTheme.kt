/*
 * Forwards a dark-theme toggle to the settings store's suspend setter.
 */
package com.zenletra.ime

internal suspend fun applyDarkTheme(settings: KeyboardSettings, enabled: Boolean) = settings.setDarkTheme(enabled)
