/*
 * Lists three text input strategies; these values carry no behavior of their own.
 */
package com.zenletra.ime

enum class KeyboardTextInputStrategy {
    CHINESE_COMPOSITION,
    ENGLISH_COMPOSITION,
    DIRECT
}
