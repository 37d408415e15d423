package com.zenletra.ime

/**
 * The two key arrangements, QWERTY and T9.
 */
private enum class KeyboardLayout { QWERTY, T9 }
