/*
 * Adapts an InputConnection into an (Int) -> Boolean function that forwards the action id to
 * performEditorAction.
 */
package com.zenletra.ime

import android.view.inputmethod.InputConnection

// 绑定到指定 InputConnection 的 performEditorAction 函数引用。
internal class PerformEditorActionRef(private val receiver: InputConnection) : (Int) -> Boolean {
    override fun invoke(actionId: Int): Boolean =
        receiver.performEditorAction(actionId)
}
