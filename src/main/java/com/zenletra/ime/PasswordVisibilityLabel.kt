/*
 * Shows one of two fixed labels, chosen by passwordVisible, so the label changes whenever that
 * shared state changes.
 */
package com.zenletra.ime

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

private class PasswordVisibilityLabel(
    private val passwordVisible: MutableState<Boolean>,
) {
    @Composable
    operator fun RowScope.invoke() {
        Text(if (passwordVisible.value) "隐藏" else "显示")
    }
}
