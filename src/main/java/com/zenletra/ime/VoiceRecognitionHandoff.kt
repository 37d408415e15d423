/*
 * Tracks one voice request from its start until the editor takes its result. begin replaces any
 * earlier request, complete stores one outcome for the matching token, and consume hands that
 * outcome out once and then clears it. Every query goes through activeToken, which drops the
 * request once it is too old.
 */
package com.zenletra.ime

import android.speech.SpeechRecognizer

class VoiceRecognitionHandoff {
    private data class Pending(
        val token: String,
        val target: VoiceRecognitionTarget,
        val started: Long,
        var outcome: VoiceRecognitionOutcome? = null,
        var returned: Long? = null,
    )

    private var pending: Pending? = null

    fun begin(token: String, target: VoiceRecognitionTarget, now: Long) {
        pending = Pending(token, target, now)
    }

    fun activeToken(now: Long): String? {
        val value = pending ?: return null
        // Drops the request 120 000 ms after start or 15 000 ms after a result. For example,
        // started 1000 and now 122 001 gives 121 001, which clears it; a clock that goes backwards
        // also clears it.
        if (now - value.started !in 0..120_000 ||
            value.returned?.let { now - it !in 0..15_000 } == true
        ) {
            clear(); return null
        }
        return value.token
    }

    fun complete(token: String, outcome: VoiceRecognitionOutcome, now: Long): Boolean {
        if (activeToken(now) != token) return false
        val value = pending ?: return false
        // A second completion is refused, so the first outcome stands.
        if (value.outcome != null) return false
        value.outcome = outcome
        value.returned = now
        return true
    }

    fun hasResult(now: Long) = activeToken(now) != null && pending?.outcome != null

    fun consume(target: VoiceRecognitionTarget, now: Long): VoiceRecognitionOutcome? {
        if (!hasResult(now)) return null
        val value = pending ?: return null
        clear()
        // A result taken from another field becomes EditorChanged, and the request is still
        // cleared.
        return if (target == value.target) value.outcome else VoiceRecognitionOutcome.EditorChanged
    }

    fun observeEditor(target: VoiceRecognitionTarget, now: Long) {
        if (activeToken(now) != null && target != pending?.target) clear()
    }

    fun clear() { pending = null }
}

fun shouldUseForegroundVoiceRecognition(
    error: Int,
    appPermissionGranted: Boolean,
    stopRequested: Boolean,
    hasTranscript: Boolean,
    editorCurrent: Boolean,
) = error == SpeechRecognizer.ERROR_INSUFFICIENT_PERMISSIONS &&
    appPermissionGranted && !stopRequested && !hasTranscript && editorCurrent
