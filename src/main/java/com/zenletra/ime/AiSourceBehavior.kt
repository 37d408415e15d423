/*
 * Enum of three source choices, with no fields or methods.
 */
package com.zenletra.ime

enum class AiSourceBehavior {
    AUTO_CLIPBOARD,
    EDITOR,
    NONE,
}
