/*
 * Names the two key layouts: QWERTY and a T9 pad.
 */
package com.zenletra.ime

internal enum class KeyboardLayout { QWERTY, T9 }
