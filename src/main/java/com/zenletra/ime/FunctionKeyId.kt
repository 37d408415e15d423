/*
 * Fixed identifiers for function keys, covering modifiers, navigation, deletion and clipboard or
 * undo commands; Move dispatches refer to keys by these values.
 */
package com.zenletra.ime

internal enum class FunctionKeyId {
    ESC,
    TAB,
    CTRL,
    ALT,
    OPT,
    COMMAND,
    WIN,
    SHIFT,
    HOME,
    END,
    PAGE_UP,
    PAGE_DOWN,
    FORWARD_DELETE,
    BACKSPACE,
    LEFT,
    UP,
    DOWN,
    RIGHT,
    ENTER,
    SELECT_ALL,
    COPY,
    CUT,
    PASTE,
    UNDO,
    REDO,
}
