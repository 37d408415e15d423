/*
 * Suspend wrapper that deletes one custom theme by its id.
 */
package com.zenletra.ime

internal suspend fun deleteCustomThemeById(settings: KeyboardSettings, id: String) = settings.deleteCustomTheme(id)
