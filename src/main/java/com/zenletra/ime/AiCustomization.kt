/*
 * Supplies the built-in personas and reply styles, maps style IDs to icons and emoji marks, and
 * cleans a user-edited AI customization state. normalizeAiCustomization redacts, trims and caps
 * each editable text with the limits below, drops blank or duplicate entries, and falls back to
 * the built-in lists when no persona or style survives. Callers can therefore rely on a non-empty
 * persona and style list and a current persona that exists.
 */
package com.zenletra.ime

import com.zenletra.core.PrivacyRedactor
import kotlinx.serialization.json.Json

/**
 * Unknown keys are ignored so stored JSON with extra fields still decodes, and defaults are
 * written so saved JSON carries every field.
 */
internal val aiCustomizationJson = Json { ignoreUnknownKeys = true; encodeDefaults = true }
/**
 * Limits count characters after redaction and trimming. Opener scenes reuse the two style limits.
 */
const val AI_PERSONA_NAME_MAX = 48; const val AI_PERSONA_DESCRIPTION_MAX = 180; const val AI_PERSONA_VOICE_MAX = 180; const val AI_STYLE_LABEL_MAX = 48; const val AI_STYLE_INSTRUCTION_MAX = 240

// 编辑后的风格沿用已有风格的隐藏、排序与内置标记。
fun preserveAiStyleMetadata(existing: AiCustomStyle?, edited: AiCustomStyle): AiCustomStyle =
    edited.copy(
        hidden = existing?.hidden ?: edited.hidden,
        order = existing?.order ?: edited.order,
        builtIn = existing?.builtIn ?: edited.builtIn,
    )

/**
 * Used as the fallback when no stored persona survives normalization. The first entry then becomes
 * current unless the stored ID matches one of these.
 */
fun defaultAiPersonas(): List<AiPersona> = listOf(
    AiPersona("steady", "成熟稳重", "可靠、克制、有分寸", "成熟稳重", true),
    AiPersona("warm", "温柔体贴", "善于照顾对方感受", "温柔体贴", true),
    AiPersona("humor", "轻松幽默", "自然有趣，不油腻", "轻松幽默", true),
    AiPersona("direct", "真诚直接", "表达清晰，不绕弯", "真诚直接", true),
    AiPersona("romantic", "浪漫细腻", "有情绪价值和画面感", "浪漫细腻", true),
    AiPersona("confident", "自信从容", "大方主动，不冒犯", "自信从容", true),
    AiPersona("gentle", "温柔大叔", "沉稳温和，有安全感", "温柔大叔", true),
    AiPersona("playful", "俏皮可爱", "灵动轻松，带一点撒娇", "俏皮可爱", true),
    AiPersona("professional", "专业得体", "礼貌清晰，适合工作场景", "专业得体", true),
)

/**
 * IDs built_in_0 to built_in_8 and order come from list position, and those IDs key
 * aiReplyStyleIcon and aiStyleMark, so reordering this list changes which icon and mark each label
 * gets.
 */
fun defaultAiStyles(): List<AiCustomStyle> = listOf(
    "成熟稳重" to "成熟稳重、可靠克制",
    "高情商" to "高情商、体贴自然",
    "心动狙击" to "具体真诚，让人心动",
    "幽默" to "轻松幽默，不油腻",
    "暖男" to "温柔体贴，照顾感受",
    "暧昧拉扯" to "若即若离，保持分寸",
    "情场高手" to "自然自信，推进话题",
    "温柔大叔" to "沉稳温柔，有安全感",
    "风流浪子" to "洒脱会撩，尊重对方",
).mapIndexed { index, (label, instruction) ->
    AiCustomStyle("built_in_$index", label, instruction, order = index, builtIn = true)
}

// 图标只由风格 ID 决定，编辑文本不影响它。
fun aiReplyStyleIcon(id: String): ImeIcon = when (id) {
    "built_in_0" -> ImeIcon.Briefcase; "built_in_1" -> ImeIcon.Chat
    "built_in_2" -> ImeIcon.Bolt; "built_in_3" -> ImeIcon.Face
    "built_in_4" -> ImeIcon.Heart; "built_in_5" -> ImeIcon.Moon
    "built_in_6" -> ImeIcon.Spark; "built_in_7" -> ImeIcon.Leaf
    "built_in_8" -> ImeIcon.Reply
    else -> ImeIcon.More
}

// 按 ID 的稳定散列选取表情，同一 ID 总得到同一表情。
internal fun stableStyleEmoji(id: String, emoji: List<String>): String =
    if (emoji.isEmpty()) "✨"
    else emoji[(id.fold(0) { sum, char -> sum * 31 + char.code } and Int.MAX_VALUE) % emoji.size]

// 内置风格按序号对应的标记表情。
private val builtInStyleMarks = listOf("🎩", "🤝", "💘", "😄", "🧡", "😏", "🌹", "🌙", "🍷")

/**
 * Marks for styles outside the built-in range, picked by hash of the ID.
 */
private val customStyleMarks = listOf("✨", "🌟", "🍀", "🔥", "💧", "🌸")

/**
 * "built_in_3" yields index 3 of builtInStyleMarks. "built_in_12" is out of range and
 * "x_built_in_2" fails startsWith, so both fall through to the hash.
 */
fun aiStyleMark(id: String): String = id.substringAfter("built_in_", missingDelimiterValue = "").toIntOrNull()
    ?.takeIf { id.startsWith("built_in_") && it in builtInStyleMarks.indices }?.let(builtInStyleMarks::get)
    ?: stableStyleEmoji(id, customStyleMarks)

// 统一清理所有可编辑字段；列表条数不做截断。
fun normalizeAiCustomization(input: AiCustomizationState): AiCustomizationState {
    val personas = input.personas.map {
        // IDs are only trimmed, not redacted. Description may end up blank, but an entry without
        // an ID, name or voice is dropped, and distinctBy keeps the first of each ID.
        it.copy(id = it.id.trim(),
            name = PrivacyRedactor.redact(it.name).trim().take(AI_PERSONA_NAME_MAX),
            description = PrivacyRedactor.redact(it.description).trim().take(AI_PERSONA_DESCRIPTION_MAX),
            voice = PrivacyRedactor.redact(it.voice).trim().take(AI_PERSONA_VOICE_MAX))
    }.filter { it.id.isNotBlank() && it.name.isNotBlank() && it.voice.isNotBlank() }.distinctBy { it.id }.ifEmpty { defaultAiPersonas() }
    val personaIds = personas.map(AiPersona::id).toSet()
    // first() cannot fail because personas is never empty here.
    val personaId = input.currentPersonaId?.takeIf { it in personaIds } ?: personas.first().id
    // 收藏保持用户顺序，只保留仍存在的人设。
    val favorites = input.favoritePersonaIds.filter { it in personaIds }.distinct()
    // Sorts by stored order, with ID breaking ties, then renumbers from 0. For example, orders 5,
    // 2, 2 with IDs b, c, a become a=0, c=1, b=2.
    val normalizedStyles = input.styles.map {
        it.copy(id = it.id.trim(),
            label = PrivacyRedactor.redact(it.label).trim().take(AI_STYLE_LABEL_MAX),
            instruction = PrivacyRedactor.redact(it.instruction).trim().take(AI_STYLE_INSTRUCTION_MAX))
    }.filter { it.id.isNotBlank() && it.label.isNotBlank() && it.instruction.isNotBlank() }.distinctBy { it.id }
        .sortedWith(compareBy(AiCustomStyle::order, AiCustomStyle::id))
        .mapIndexed { index, style -> style.copy(order = index) }
        .ifEmpty { defaultAiStyles() }
    // 全部隐藏时让第一个风格重新可见。
    val styles = normalizedStyles.let { visible -> if (visible.all(AiCustomStyle::hidden)) visible.mapIndexed { index, style -> if (index == 0) style.copy(hidden = false) else style } else visible }
    // Scenes get the same cleanup but keep input order and have no fallback, so the list may be
    // empty.
    val scenes = input.openerScenes.map {
        it.copy(id = it.id.trim(), label = PrivacyRedactor.redact(it.label).trim().take(AI_STYLE_LABEL_MAX),
            instruction = PrivacyRedactor.redact(it.instruction).trim().take(AI_STYLE_INSTRUCTION_MAX))
    }.filter { it.id.isNotBlank() && it.label.isNotBlank() && it.instruction.isNotBlank() }.distinctBy { it.id }
    // Version is always written as 1, whatever the input held.
    return AiCustomizationState(version = 1, currentPersonaId = personaId, favoritePersonaIds = favorites,
        personas = personas, styles = styles, openerScenes = scenes)
}
