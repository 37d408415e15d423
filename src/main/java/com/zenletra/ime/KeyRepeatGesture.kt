/*
 * Drives one key press: a first down inside the key raises boundedPressed and launches a job that
 * repeats the current click after the long-press timeout. The loop follows that pointer until it
 * lifts, is consumed, drifts beyond touch slop, or a second finger goes down. The finally block
 * cancels repeating and clears the flag.
 */
package com.zenletra.ime

import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.input.pointer.AwaitPointerEventScope
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

internal suspend fun AwaitPointerEventScope.keyRepeatGesture(
    coroutineScope: CoroutineScope,
    boundedPressed: MutableState<Boolean>,
    currentClick: State<() -> Unit>,
) {
    val down = awaitFirstDown()
    // With slop 0 the down must land within the exact bounds; otherwise the gesture is skipped
    // without being consumed.
    if (!isInsideSlop(down.position, 0f)) return
    down.consume()
    boundedPressed.value = true
    var repeated = false
    // 长按超时后开始重复触发点击；已重复过则松开时不再补发单击
    val longPress = coroutineScope.launch {
        delay(viewConfiguration.longPressTimeoutMillis)
        repeated = true
        while (true) {
            currentClick.value()
            delay(viewConfiguration.doubleTapMinTimeMillis)
        }
    }
    try {
        var active = awaitPointerEvent()
        while (true) {
            val activeTouch = active.changes.firstOrNull { it.id == down.id } ?: break
            // After the down, drift up to touchSlop past an edge is allowed, e.g. slop 8 on a
            // 100-wide key keeps x from -8 to below 108.
            if (activeTouch.isConsumed || !isInsideSlop(activeTouch.position, viewConfiguration.touchSlop)) break
            val hasOtherDownTouch = active.changes.any { it.id != down.id && it.pressed }
            if (hasOtherDownTouch) break
            activeTouch.consume()
            if (!activeTouch.pressed) {
                longPress.cancel()
                if (!repeated) currentClick.value()
                break
            }
            active = awaitPointerEvent()
        }
    } finally {
        longPress.cancel()
        boundedPressed.value = false
    }
}

private fun AwaitPointerEventScope.isInsideSlop(position: Offset, slop: Float): Boolean =
    position.x >= -slop &&
        position.y >= -slop &&
        position.x < size.width + slop &&
        position.y < size.height + slop
