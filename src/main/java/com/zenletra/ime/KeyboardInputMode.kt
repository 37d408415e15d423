package com.zenletra.ime

/**
 * Coarse editor category derived from the editor's input type.
 */
internal enum class KeyboardInputMode {
    TEXT,
    EMAIL,
    URI,
    PHONE,
    NUMBER,
    DECIMAL,
    PASSWORD,
}
