/*
 * Enumerates three text sources: editor selection, editor prefix, clipboard.
 */
package com.zenletra.ime

internal enum class PolishSourceKind { EDITOR_SELECTION, EDITOR_PREFIX, CLIPBOARD }
