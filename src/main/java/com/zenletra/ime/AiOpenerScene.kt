/*
 * Serializable data record holding an id, a display label and an instruction string.
 */
package com.zenletra.ime

import kotlinx.serialization.Serializable

@Serializable
data class AiOpenerScene(
    val id: String,
    val label: String,
    val instruction: String,
)
