/*
 * Labels the send-code button from the shared resendSeconds countdown.
 */
package com.zenletra.ime

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState

private class ResendLabel(
    private val resendSeconds: MutableIntState,
) {
    @Composable
    operator fun RowScope.invoke() {
        // Any value above zero is shown as a count, e.g. 42 renders as a 42-second wait, while
        // zero or negative shows the send text.
        Text(if (resendSeconds.intValue > 0) "${resendSeconds.intValue} 秒后可重发" else "发送邮箱验证码")
    }
}
