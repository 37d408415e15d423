/*
 * Opener categories, each with a Chinese display label and a lowercase wire name.
 */
package com.zenletra.core

enum class OpenerCategory(val label: String, val wireName: String) {
    DAILY("日常破冰", "daily"),
    INTERESTS("兴趣爱好", "interests"),
    DATE("约会邀约", "date"),
    COMPLIMENT("自然夸赞", "compliment"),
    RECONNECT("重新联系", "reconnect"),
}
