/*
 * Reads pointer input for one key press. After the first down it waits for a long press. Without
 * one it may fire a tap; with one it streams hold positions until the pointer lifts, is lost or is
 * consumed elsewhere, and then reports the end.
 */
package com.zenletra.ime

import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.foundation.gestures.awaitLongPressOrCancellation
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.input.pointer.AwaitPointerEventScope

// A tap fires the click; a long press reports hold start, moves and end (true when the pointer was released).
internal suspend fun AwaitPointerEventScope.keyGestures(
    currentClick: State<() -> Unit>,
    currentHoldStart: State<(() -> Unit)?>,
    currentHoldMove: State<((Offset) -> Unit)?>,
    keyOrigin: MutableState<Offset>,
    currentHoldEnd: State<((Boolean) -> Unit)?>,
) {
    val down = awaitFirstDown()
    // Null means the pointer lifted or the gesture was cancelled before the long-press timeout.
    val longPress = awaitLongPressOrCancellation(down.id)
    if (longPress == null) {
        // A tap counts only if the same pointer is now up and unconsumed, so a cancelled or stolen
        // gesture fires nothing.
        if (currentEvent.changes.any { it.id == down.id && !it.pressed && !it.isConsumed }) currentClick.value()
        return
    }
    currentHoldStart.value?.invoke()
    var released = false
    try {
        while (true) {
            val changed = awaitPointerEvent().changes.firstOrNull { it.id == down.id } ?: break
            // Local positions are shifted by keyOrigin; for example, origin (100, 20) plus (5, 8)
            // reports (105, 28).
            currentHoldMove.value?.invoke(keyOrigin.value + changed.position)
            if (!changed.pressed) {
                released = true
                changed.consume()
                break
            }
            // If another handler took this change, the hold ends with released false.
            if (changed.isConsumed) break
            changed.consume()
        }
    } finally {
        // Runs even on coroutine cancellation, so every started hold gets one end call.
        currentHoldEnd.value?.invoke(released)
    }
}
