/*
 * Forwards a theme image file name to setThemeImageFile.
 */
package com.zenletra.ime

internal suspend fun AixKeyboardService.applyThemeImageFile(fileOrNull: String) = setThemeImageFile(fileOrNull)
