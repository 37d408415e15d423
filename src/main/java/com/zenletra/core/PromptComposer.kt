/*
 * Assembles a Chinese prompt from a task instruction, style, optional reply recommendation,
 * persona, context and the draft, redacting and truncating each user-supplied part.
 */
package com.zenletra.core

// Builds the bounded, redacted prompt for a request.
object PromptComposer {
    fun compose(request: AiRequest): String = buildString {
        when (request.task) {
            AiTask.REPLY -> append("你是聊天回复助手。只返回一条可直接发送的中文回复，不解释。")
            AiTask.POLISH -> append("你是中文表达优化助手。只返回用户原意的优化后文本，不回复对方、不添加新事实、不解释。")
            AiTask.OPENER -> append("你是聊天开场助手。只返回一条自然可发送的开场白，不解释。分类：")
                .append(PrivacyRedactor.redact(request.openerScene).trim().take(240).ifBlank { request.openerCategory.label })
                .append("。")
        }
        append("风格：").append(PrivacyRedactor.redact(request.styleInstruction ?: request.style.instruction).take(240)).append("。")
        // Only replies get a recommendation clause, and only when fromConversation returns
        // non-null for the transcript chosen below.
        if (request.task == AiTask.REPLY) ReplyRecommender.fromConversation(conversationTranscript(request.context, request.draft))
            ?.also { append(it.clause()) }
        if (request.persona.isNotBlank()) append("用户人设：").append(PrivacyRedactor.redact(request.persona).take(180)).append("。")
        if (request.context.isNotBlank()) append("已脱敏对话摘要：").append(PrivacyRedactor.redact(request.context).take(600)).append("。")
        // The draft is always appended last, capped at 500 characters after redaction.
        append(if (request.task == AiTask.POLISH) "待优化原话：" else "待处理内容：").append(PrivacyRedactor.redact(request.draft).take(500))
    }

    // Uses the text after the last marker in `context`; otherwise `draft` when it
    // looks like a transcript, else an empty string.
    internal fun conversationTranscript(context: String, draft: String): String {
        val marker = context.lastIndexOf("对话背景：")
        // A marker followed only by whitespace falls through to the draft check.
        if (marker >= 0) context.substring(marker + "对话背景：".length).trim().takeIf(String::isNotEmpty)?.let { return it }
        return draft.takeIf(ReplyRecommender::looksLikeTranscript).orEmpty()
    }
}
