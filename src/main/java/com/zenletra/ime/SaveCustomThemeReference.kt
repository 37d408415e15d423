/*
 * Exposes the store's saveCustomTheme as a suspend function value returning its Boolean.
 */
package com.zenletra.ime

internal fun saveCustomThemeReference(settings: KeyboardSettings): suspend (ThemeSpec) -> Boolean = settings::saveCustomTheme
