package com.zenletra.core

/**
 * Local, deterministic cleanup of a voice transcript: strips leading and
 * trailing filler words.
 */
object VoicePostProcessor {
    fun clean(transcript: String): String {
        val trimmed = transcript.trim()
        val leading = Regex("^(嗯+|那个|就是)[，, ]*").replace(trimmed, "")
        return Regex("[，, ]*(嗯+|那个|就是)$").replace(leading, "")
    }
}
