/*
 * Fills the submit button with a small spinner while busy, and otherwise with a label chosen by
 * register, so one button serves both login and registration.
 */
package com.zenletra.ime

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.size
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

private class SubmitButtonContent(
    private val busy: MutableState<Boolean>,
    private val register: MutableState<Boolean>,
) {
    @Composable
    operator fun RowScope.invoke() {
        if (busy.value) {
            // The spinner is fixed at 18dp with a 2dp stroke and replaces the label entirely while
            // busy.
            CircularProgressIndicator(modifier = Modifier.size(18.dp), strokeWidth = 2.dp)
        } else {
            Text(if (register.value) "注册并登录" else "登录")
        }
    }
}
