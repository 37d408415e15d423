/*
 * Serializable AI customization settings that resolve the active persona and the visible styles.
 */
package com.zenletra.ime

import kotlinx.serialization.Serializable

@Serializable
data class AiCustomizationState(
    val version: Int = 1,
    val currentPersonaId: String = "steady",
    val favoritePersonaIds: List<String> = emptyList(),
    val personas: List<AiPersona> = defaultAiPersonas(),
    val styles: List<AiCustomStyle> = defaultAiStyles(),
    val openerScenes: List<AiOpenerScene> = emptyList(),
) {
    /**
     * Falls back to the first stored persona, then the first default one, when no id matches.
     */
    fun getCurrentPersona(): AiPersona =
        personas.find { it.id == currentPersonaId } ?: personas.firstOrNull() ?: defaultAiPersonas().first()

    /**
     * The sort is stable, so styles with equal order keep their stored order.
     */
    fun getVisibleStyles(): List<AiCustomStyle> =
        styles.filter { !it.hidden }.sortedBy { it.order }
}
