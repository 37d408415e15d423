/*
 * Serializable data record for a persona: id, name, description and voice, with builtIn false
 * unless set.
 */
package com.zenletra.ime

import kotlinx.serialization.Serializable

@Serializable
data class AiPersona(
    val id: String,
    val name: String,
    val description: String,
    val voice: String,
    val builtIn: Boolean = false,
)
