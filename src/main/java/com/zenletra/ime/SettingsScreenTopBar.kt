/*
 * Picks the top bar title and back action from the destination and theme-editor state. Back inside
 * a theme editor goes through the back-press dispatcher, back from any other non-settings
 * destination returns to settings, and back from settings finishes the activity.
 */
package com.zenletra.ime

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember

@Composable
internal fun SettingsActivity.SettingsScreenTopBar(
    destination: MutableState<String>,
    themeEditor: MutableState<String?>,
) {
    val title = when (destination.value) {
        "account" -> "账号"
        "theme" -> when (themeEditor.value) {
            null -> "键盘主题"
            "new" -> "新建主题"
            "import-photo" -> "照片主题"
            else -> "编辑主题"
        }
        else -> "设置"
    }
    // Keyed on both state holders and the activity, so the same lambda is reused across
    // recompositions.
    val back = remember(destination, themeEditor, this) {
        {
            when {
                destination.value == "theme" && themeEditor.value != null ->
                    onBackPressedDispatcher.onBackPressed()
                destination.value != "settings" -> {
                    destination.value = "settings"
                }
                else -> finish()
            }
        }
    }
    SettingsTopBar(title, back)
}
