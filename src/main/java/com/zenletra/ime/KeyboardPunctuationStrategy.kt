/*
 * Declares a two-constant enum, CHINESE and ASCII, with no fields or methods.
 */
package com.zenletra.ime

enum class KeyboardPunctuationStrategy { CHINESE, ASCII }
