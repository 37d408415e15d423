/*
 * Reply paces pairing a Chinese label with a numeric limit.
 */
package com.zenletra.core

enum class ReplyPace(val label: String, val limit: Int) {
    SNAPPY("短句", 24),
    NATURAL("顺口", 40),
    CLEAR("说清", 60),
}
