/*
 * Handles a plain tap: the first unconsumed down marks the key pressed only if it is a Press
 * inside the bounds. The click fires on lift only if the pointer stayed inside, was never consumed
 * elsewhere and no other finger went down.
 */
package com.zenletra.ime

import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.input.pointer.AwaitPointerEventScope
import androidx.compose.ui.input.pointer.PointerEventType

internal suspend fun AwaitPointerEventScope.keyTapGesture(
    boundedPressed: MutableState<Boolean>,
    currentClick: State<() -> Unit>,
) {
    val down = awaitFirstDown(requireUnconsumed = true)
    var isInside = currentEvent.type == PointerEventType.Press && isInside(down.position)
    down.consume()
    boundedPressed.value = isInside
    try {
        var active = awaitPointerEvent()
        while (true) {
            val activeTouch = active.changes.firstOrNull { it.id == down.id } ?: break
            // isInside can only turn false, so moving back onto the key after leaving it does not
            // re-arm the click.
            isInside = isInside && isInside(activeTouch.position) && !activeTouch.isConsumed &&
                !active.changes.any { it.id != down.id && it.pressed }
            boundedPressed.value = isInside && activeTouch.pressed
            if (!activeTouch.pressed) {
                activeTouch.consume()
                if (isInside) currentClick.value()
                break
            }
            activeTouch.consume()
            active = awaitPointerEvent()
        }
    } finally {
        boundedPressed.value = false
    }
}

/**
 * Bounds are half-open, so a position exactly at width or height counts as outside.
 */
private fun AwaitPointerEventScope.isInside(position: Offset): Boolean =
    position.x >= 0f &&
        position.y >= 0f &&
        position.x < size.width &&
        position.y < size.height
