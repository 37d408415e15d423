/*
 * Enumerates reply styles, each pairing a display label, a Chinese prompt instruction and a
 * lowercase snake_case wireName. The companion maps fixed Chinese label strings back to styles. It
 * compares those literal strings and never reads each entry's label field.
 */
package com.zenletra.core

enum class ReplyStyle(val label: String, val instruction: String, val wireName: String) {
    SINCERE("", "", "sincere"),
    HUMOROUS("", "轻松幽默，不油腻", "humorous"),
    FLIRTY("", "", "flirty"),
    CONCISE("", "", "concise"),
    PROFESSIONAL("", "", "professional"),

    MATURE_STEADY("", "成熟稳重、可靠克制", "mature_steady"),
    HIGH_EMOTION("", "高情商、体贴自然，给对方被理解的感觉", "high_emotion"),
    HEART_ATTACK("", "让人心动但不冒犯，具体而真诚", "heart_attack"),
    CASUAL_HUMOR("", "轻松幽默、不油腻，贴合当下语境", "casual_humor"),
    WARM_GENTLEMAN("", "温柔体贴、积极照顾对方感受", "warm_gentleman"),
    PUSH_PULL("", "", "push_pull"),
    DATING_EXPERT("", "自然自信、会推进话题，不套路不冒犯", "dating_expert"),
    GENTLE_OLDER("", "沉稳温柔、从容有安全感", "gentle_older"),
    ROGUISH_FLIRT("", "洒脱会撩、带一点坏坏的魅力但尊重对方", "roguish_flirt");

    companion object {
        /**
         * Exact string match, so "幽默" returns CASUAL_HUMOR. No input reaches HUMOROUS, FLIRTY,
         * CONCISE or PROFESSIONAL, and anything unmatched falls back to SINCERE.
         */
        fun fromLabel(label: String): ReplyStyle = when (label) {
            "幽默" -> CASUAL_HUMOR
            "暖男" -> WARM_GENTLEMAN
            "高情商" -> HIGH_EMOTION
            "心动狙击" -> HEART_ATTACK
            "情场高手" -> DATING_EXPERT
            "成熟稳重" -> MATURE_STEADY
            "暧昧拉扯" -> PUSH_PULL
            "温柔大叔" -> GENTLE_OLDER
            "风流浪子" -> ROGUISH_FLIRT
            else -> SINCERE
        }
    }
}
