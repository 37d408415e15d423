/*
 * Keeps the AI customization state (personas, favorites, the current persona, styles and opener
 * scenes) as one JSON string under a single preferences key in a DataStore. Every read decodes
 * that string and falls back to a default AiCustomizationState when the key is absent, the JSON
 * fails to parse or its version is not 1; the result is then normalized. Every write normalizes
 * the state before encoding it. Mutations go through the private update, which reads, transforms
 * and writes inside one DataStore edit, so each change is applied to the latest stored value.
 * Methods that validate input return Result and check everything before touching storage, so a
 * rejected input never writes.
 */
package com.zenletra.ime

import android.content.Context
import androidx.datastore.preferences.core.edit
import com.zenletra.core.PrivacyRedactor
import java.util.UUID
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.map

class AiCustomizationStore(private val context: Context) {
    /**
     * Emits again on every DataStore change; a corrupt or wrong-version string shows up as the
     * default state rather than an error, and the stored string is left as is.
     */
    val state: Flow<AiCustomizationState> = context.aixkeyDataStore.data.map { preferences ->
        preferences[AiCustomizationKeys.state]
            ?.let { serialized ->
                runCatching {
                    aiCustomizationJson.decodeFromString(
                        AiCustomizationState.serializer(),
                        serialized,
                    )
                }.getOrNull()
            }
            ?.takeIf { it.version == 1 }
            ?.let(::normalizeAiCustomization)
            ?: AiCustomizationState()
    }

    // Writes `updated` only if the stored state still equals `expected`; returns whether it was written.
    suspend fun replaceIfUnchanged(
        expected: AiCustomizationState,
        updated: AiCustomizationState,
    ): Boolean {
        // Set from inside the edit lambda, so it reflects whether this edit actually wrote.
        var replaced = false
        context.aixkeyDataStore.edit { preferences ->
            val current = preferences[AiCustomizationKeys.state]
                ?.let { serialized ->
                    runCatching {
                        aiCustomizationJson.decodeFromString(
                            AiCustomizationState.serializer(),
                            serialized,
                        )
                    }.getOrNull()
                }
                ?.takeIf { it.version == 1 }
                ?.let(::normalizeAiCustomization)
                ?: AiCustomizationState()
            // Structural equality on the normalized state, so expected should be a value taken
            // from state, which is normalized the same way.
            if (current == expected) {
                preferences[AiCustomizationKeys.state] =
                    aiCustomizationJson.encodeToString(
                        AiCustomizationState.serializer(),
                        normalizeAiCustomization(updated),
                    )
                replaced = true
            }
        }
        return replaced
    }

    /**
     * Overwrites whatever is stored without comparing, so a concurrent change made since the
     * caller read the state is lost.
     */
    suspend fun save(updated: AiCustomizationState) {
        val normalized = normalizeAiCustomization(updated)
        context.aixkeyDataStore.edit { preferences ->
            preferences[AiCustomizationKeys.state] = aiCustomizationJson.encodeToString(
                AiCustomizationState.serializer(),
                normalized,
            )
        }
    }

    /**
     * An id with no matching persona leaves the selection unchanged, though update still rewrites
     * the same value.
     */
    suspend fun selectPersona(id: String) {
        update { current ->
            if (current.personas.any { it.id == id }) {
                current.copy(currentPersonaId = id)
            } else {
                current
            }
        }
    }

    /**
     * Only ids of existing personas can be favorited; the membership check picks removal or
     * addition, so a repeat call undoes the previous one.
     */
    suspend fun toggleFavoritePersona(id: String) {
        update { current ->
            if (current.personas.none { it.id == id }) {
                current
            } else {
                current.copy(
                    favoritePersonaIds = if (id in current.favoritePersonaIds) {
                        current.favoritePersonaIds - id
                    } else {
                        current.favoritePersonaIds + id
                    },
                )
            }
        }
    }

    /**
     * On success the Result holds the new id, a random UUID with a custom_ prefix; validation
     * failures come back as IllegalArgumentException with a user-facing message. The length limits
     * are measured on trimmed text, while the persona is stored with the arguments as given.
     */
    suspend fun createPersona(name: String, description: String, voice: String): Result<String> =
        runCatching {
            if (name.trim().isEmpty()) throw IllegalArgumentException("人设名称不能为空")
            if (voice.trim().isEmpty()) throw IllegalArgumentException("请填写有效说话风格")
            if (name.trim().length > AI_PERSONA_NAME_MAX || description.trim().length > AI_PERSONA_DESCRIPTION_MAX || voice.trim().length > AI_PERSONA_VOICE_MAX) {
                throw IllegalArgumentException("人设内容过长")
            }
            // A match by PrivacyRedactor.isSensitive on any one of the three fields rejects the
            // whole persona.
            if (listOf(name, description, voice).any(PrivacyRedactor::isSensitive)) {
                throw IllegalArgumentException("人设包含敏感信息")
            }
            val id = "custom_${UUID.randomUUID()}"
            update {
                it.copy(personas = it.personas + AiPersona(id, name, description, voice))
            }
            id
        }

    /**
     * Replaces by id: any entry with the same id is removed and the persona is appended at the
     * end, stored with builtIn set to false.
     */
    suspend fun upsertPersona(persona: AiPersona): Result<Unit> = runCatching {
        if (persona.name.trim().isEmpty() || persona.voice.trim().isEmpty()) {
            throw IllegalArgumentException("名称和说话风格不能为空")
        }
        if (persona.name.trim().length > AI_PERSONA_NAME_MAX ||
            persona.description.trim().length > AI_PERSONA_DESCRIPTION_MAX ||
            persona.voice.trim().length > AI_PERSONA_VOICE_MAX
        ) {
            throw IllegalArgumentException("人设内容过长")
        }
        if (listOf(persona.name, persona.description, persona.voice).any(PrivacyRedactor::isSensitive)) {
            throw IllegalArgumentException("人设包含敏感信息")
        }
        update { current ->
            if (persona.builtIn) {
                current
            } else {
                current.copy(
                    personas = current.personas
                        .filterNot { it.id == persona.id } + persona.copy(builtIn = false),
                )
            }
        }
    }

    /**
     * Built-in personas are never removed; for an unknown id the filters match nothing and the
     * state is unchanged.
     */
    suspend fun deletePersona(id: String) {
        update { current ->
            if (current.personas.firstOrNull { it.id == id }?.builtIn == true) {
                current
            } else {
                current.copy(
                    personas = current.personas.filterNot { it.id == id },
                    favoritePersonaIds = current.favoritePersonaIds - id,
                    currentPersonaId = if (current.currentPersonaId == id) "steady" else current.currentPersonaId,
                )
            }
        }
    }

    /**
     * Labels and instructions share the length limits with opener scenes.
     */
    suspend fun upsertStyle(style: AiCustomStyle): Result<Unit> = runCatching {
        if (style.label.trim().isEmpty() || style.instruction.trim().isEmpty()) {
            throw IllegalArgumentException("风格名称和提示词不能为空")
        }
        if (style.label.trim().length > AI_STYLE_LABEL_MAX || style.instruction.trim().length > AI_STYLE_INSTRUCTION_MAX) {
            throw IllegalArgumentException("风格内容过长")
        }
        if (PrivacyRedactor.isSensitive(style.label) || PrivacyRedactor.isSensitive(style.instruction)) {
            throw IllegalArgumentException("风格包含敏感信息")
        }
        update { current ->
            val existing = current.styles.firstOrNull { it.id == style.id }
            // next combines the stored entry (null for a new id) with the argument; a stored
            // built-in style with this id leaves the list untouched.
            val next = preserveAiStyleMetadata(existing, style)
            if (existing?.builtIn == true) current
            else current.copy(styles = current.styles.filterNot { it.id == style.id } + next)
        }
    }

    /**
     * Renumbers order by list position after removal, so orders 0, 2 and 5 with the middle one
     * deleted become 0 and 1.
     */
    suspend fun deleteStyle(id: String) {
        update { current ->
            if (current.styles.firstOrNull { it.id == id }?.builtIn == true) current
            else current.copy(
                styles = current.styles
                    .filterNot { it.id == id }
                    .mapIndexed { index, style -> style.copy(order = index) },
            )
        }
    }

    /**
     * Applies to built-in styles as well; an unknown id changes nothing.
     */
    suspend fun setStyleHidden(id: String, hidden: Boolean) {
        update { current ->
            current.copy(styles = current.styles.map {
                if (it.id == id) it.copy(hidden = hidden) else it
            })
        }
    }

    suspend fun reorderStyles(ids: List<String>) {
        update { current ->
            val order = ids.withIndex().associate { it.value to it.index }
            val reordered = current.styles
                .sortedWith(compareBy({ order[it.id] ?: ids.size }, { it.order }))
                .mapIndexed { index, style -> style.copy(order = index) }
            current.copy(styles = reordered)
        }
    }

    /**
     * Example: orders a0, b1, c2 and moveStyle(c, -1) gives index 2 and target 1, so the result is
     * a, c, b. An unknown id or an out-of-range target moves nothing, but the styles are still
     * renumbered in sorted order.
     */
    suspend fun moveStyle(id: String, delta: Int) {
        update { current ->
            val styles = current.styles
                .sortedBy { it.order }
                .toMutableList()
            val index = styles.indexOfFirst { it.id == id }
            val target = index + delta
            if (index >= 0 && target in styles.indices) {
                val item = styles.removeAt(index)
                styles.add(target, item)
            }
            current.copy(styles = styles.mapIndexed { order, style -> style.copy(order = order) })
        }
    }

    /**
     * Opener scenes have no built-in protection; a matching id is replaced and the scene is
     * appended last.
     */
    suspend fun upsertOpenerScene(scene: AiOpenerScene): Result<Unit> = runCatching {
        if (scene.label.trim().isEmpty() || scene.instruction.trim().isEmpty()) {
            throw IllegalArgumentException("场景名称和描述不能为空")
        }
        if (scene.label.trim().length > AI_STYLE_LABEL_MAX || scene.instruction.trim().length > AI_STYLE_INSTRUCTION_MAX) {
            throw IllegalArgumentException("场景内容过长")
        }
        if (PrivacyRedactor.isSensitive(scene.label) || PrivacyRedactor.isSensitive(scene.instruction)) {
            throw IllegalArgumentException("场景包含敏感信息")
        }
        update { current ->
            current.copy(openerScenes = current.openerScenes.filterNot { it.id == scene.id } + scene)
        }
    }

    suspend fun deleteOpenerScene(id: String) {
        update { current ->
            current.copy(openerScenes = current.openerScenes.filterNot { it.id == id })
        }
    }

    /**
     * Decodes exactly as state does, so the transform sees the same fallback default for
     * unreadable data. Writes even when the transform returns its input unchanged. If decoding
     * fails, the stored string is replaced by the encoded result of the transform applied to the
     * default state. An exception thrown by the transform ends the edit before anything is
     * written.
     */
    private suspend fun update(transform: (AiCustomizationState) -> AiCustomizationState) {
        context.aixkeyDataStore.edit { preferences ->
            val current = preferences[AiCustomizationKeys.state]
                ?.let { serialized ->
                    runCatching {
                        aiCustomizationJson.decodeFromString(
                            AiCustomizationState.serializer(),
                            serialized,
                        )
                    }.getOrNull()
                }
                ?.takeIf { it.version == 1 }
                ?.let(::normalizeAiCustomization)
                ?: AiCustomizationState()
            preferences[AiCustomizationKeys.state] = aiCustomizationJson.encodeToString(
                AiCustomizationState.serializer(),
                normalizeAiCustomization(transform(current)),
            )
        }
    }
}
