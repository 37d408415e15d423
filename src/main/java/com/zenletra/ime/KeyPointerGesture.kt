/*
 * Restarts keyRepeatGesture for every new gesture in this scope, passing the same pressed flag and
 * click holder, so the key accepts a fresh press after each one ends.
 */
package com.zenletra.ime

import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.input.pointer.PointerInputScope
import kotlinx.coroutines.CoroutineScope

/** 按下后在触摸阈值内跟随手指，超出阈值后取消；长按会重复触发点击。 */
internal suspend fun PointerInputScope.keyPointerGesture(
    coroutineScope: CoroutineScope,
    boundedPressed: MutableState<Boolean>,
    currentClick: State<() -> Unit>,
) = awaitEachGesture {
    keyRepeatGesture(coroutineScope, boundedPressed, currentClick)
}
