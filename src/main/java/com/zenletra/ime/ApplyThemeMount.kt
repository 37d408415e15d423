/*
 * Forwards a theme mount value to setThemeMount.
 */
package com.zenletra.ime

internal suspend fun AixKeyboardService.applyThemeMount(mountOrNull: String) = setThemeMount(mountOrNull)
