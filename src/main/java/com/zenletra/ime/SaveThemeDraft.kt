/*
 * Saves the draft with its trimmed name and calls onClose on success. A false result or an
 * IOException sets a save error message, and savingState is always cleared afterwards.
 */
package com.zenletra.ime

import androidx.compose.runtime.MutableState
import java.io.IOException

internal suspend fun saveThemeDraft(
    onSave: suspend (ThemeSpec) -> Boolean,
    draft: ThemeSpec,
    onClose: () -> Unit,
    nameState: MutableState<String>,
    saveErrorState: MutableState<String?>,
    savingState: MutableState<Boolean>
) {
    try {
        if (onSave(draft.copy(name = nameState.value.trim()))) {
            onClose()
        } else {
            saveErrorState.value = "无法保存主题，请检查名称和主题数量。"
        }
    } catch (error: IOException) {
        saveErrorState.value = "无法保存主题，请重试。"
    } finally {
        savingState.value = false
    }
}
