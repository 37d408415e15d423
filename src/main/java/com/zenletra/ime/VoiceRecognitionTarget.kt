/*
 * Identifies the editor field that a voice request was started for.
 */
package com.zenletra.ime

data class VoiceRecognitionTarget(
    val packageName: String,
    val fieldId: Int,
    val fieldName: String?,
    val inputType: Int,
    val snapshot: VoiceEditorSnapshot,
)
