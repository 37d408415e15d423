/*
 * Enumerates the three tasks, each carrying a fixed lowercase wireName string.
 */
package com.zenletra.core

enum class AiTask(val wireName: String) {
    REPLY("reply"),
    POLISH("polish"),
    OPENER("opener")
}
