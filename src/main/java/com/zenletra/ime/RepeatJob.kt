/*
 * Auto-repeats a click while a press is held: after the long-press timeout, it calls the click
 * handler every 60 ms until the coroutine is cancelled.
 */
package com.zenletra.ime

import androidx.compose.runtime.State
import androidx.compose.ui.input.pointer.AwaitPointerEventScope
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlin.jvm.internal.Ref

private suspend fun CoroutineScope.repeatJob(
    pointerScope: AwaitPointerEventScope,
    repeated: Ref.BooleanRef,
    currentClick: State<() -> Unit>,
) {
    delay(pointerScope.viewConfiguration.longPressTimeoutMillis)
    while (isActive) {
        // Records in the shared ref that at least one repeat has fired.
        repeated.element = true
        // The handler is read through State on every pass, so the latest handler runs.
        currentClick.value()
        delay(60)
    }
}
