/*
 * Reply emotions, each with a Chinese label and a short response cue.
 */
package com.zenletra.core

enum class ReplyEmotion(val label: String, val cue: String) {
    UPSET("委屈", "先接住"),
    ANXIOUS("担心", "先安抚"),
    TIRED("疲惫", "轻一点"),
    FLIRT("心动", "轻轻接住"),
    JOY("高兴", "高兴一点"),
    CURIOUS("好奇", "顺着回答"),
    NEUTRAL("平淡", "自然接话"),
}
