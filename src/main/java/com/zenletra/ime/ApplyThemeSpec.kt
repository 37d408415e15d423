/*
 * Suspend wrapper that hands a theme spec to the settings store.
 */
package com.zenletra.ime

internal suspend fun applyThemeSpec(settings: KeyboardSettings, spec: ThemeSpec) = settings.applyTheme(spec)
