/*
 * Enumerates three voice editing commands: UNDO, DELETE and NEWLINE.
 */
package com.zenletra.ime

internal enum class VoiceEditorAction {
    UNDO,
    DELETE,
    NEWLINE,
}
