/*
 * Lists the six modifiers that the function layer's modifier keys toggle.
 */
package com.zenletra.ime

enum class FunctionModifier {
    SHIFT,
    CTRL,
    ALT,
    OPT,
    COMMAND,
    WIN,
}
