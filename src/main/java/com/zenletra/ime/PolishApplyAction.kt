/*
 * Enumerates four outcomes: replace selection, replace prefix, insert clipboard, reject.
 */
package com.zenletra.ime

internal enum class PolishApplyAction { REPLACE_SELECTION, REPLACE_PREFIX, INSERT_CLIPBOARD, REJECT }
