/*
 * Bundles a reply anchor, emotion and pace, and renders them as prompt text.
 */
package com.zenletra.core

data class ReplyRecommendation(
    val reference: String,
    val emotion: ReplyEmotion,
    val pace: ReplyPace,
) {
    /**
     * Builds a Chinese instruction with the fields joined unseparated, ending in pace.limit as the
     * character cap.
     */
    fun clause(): String =
        "推荐：只针对当前聊天对象，扣住「$reference${emotion.label}${emotion.cue}${pace.label}${pace.limit}字内。" +
            "不要沿用其他聊天对象。"

    fun summary(): String = "$reference${emotion.label}${pace.label}"
}
