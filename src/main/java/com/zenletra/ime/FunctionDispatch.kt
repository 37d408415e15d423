/*
 * Sealed hierarchy of the outcomes to act on, so `when` checks over it can be exhaustive: fixed
 * edits, cursor moves that may extend the selection, editor actions, raw key events and text
 * insertion.
 */
package com.zenletra.ime

internal sealed class FunctionDispatch {
    data object Enter : FunctionDispatch()

    data object Newline : FunctionDispatch()

    data object Backspace : FunctionDispatch()

    data object ForwardDelete : FunctionDispatch()

    data class Move(
        val key: FunctionKeyId,
        val extend: Boolean,
    ) : FunctionDispatch()

    data class EditorAction(
        val id: Int,
        val keyFallback: KeyEvent? = null,
    ) : FunctionDispatch()

    data class KeyEvent(
        val keyCode: Int,
        val metaState: Int,
    ) : FunctionDispatch()

    data class Insert(
        val text: String,
    ) : FunctionDispatch()
}
