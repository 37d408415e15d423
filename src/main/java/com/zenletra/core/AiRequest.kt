/*
 * Immutable input for the orchestrator. By default it asks for a sincere-style reply with cloud
 * use off, so callers must set allowCloud to get any suggestion.
 */
package com.zenletra.core

data class AiRequest(
    val draft: String,
    val context: String = "",
    val style: ReplyStyle = ReplyStyle.SINCERE,
    val persona: String = "",
    val allowCloud: Boolean = false,
    val task: AiTask = AiTask.REPLY,
    val openerCategory: OpenerCategory = OpenerCategory.DAILY,
    val styleInstruction: String? = null,
    val openerScene: String = "",
    /** 本地素材库开关。 */
    val useMaterials: Boolean = false,
)
