/*
 * Identifies a warmup by style, grounded text, persona, customization revision and screenshot
 * flag; equality compares all five.
 */
package com.zenletra.ime

internal data class ReplyWarmupKey(
    val styleId: String,
    val grounded: String,
    val personaId: String,
    val customizationRevision: Long,
    val screenshot: Boolean,
)
