/*
 * Tracks one voice-dictation insertion into an editor and plans each edit needed to show the
 * latest transcript. create checks that the selection fits the snapshot. plan compares a fresh
 * snapshot with the text and cursor it expects and returns a minimal replacement. accept records
 * the written transcript, which later plan calls build on. After the first mismatch the revision
 * stays invalid. Helpers trim snapshots and size waveform bars.
 */
package com.zenletra.ime

import kotlin.math.max
import kotlin.math.min
import kotlin.math.sin

internal class VoiceTranscriptRevision private constructor(
    private val original: VoiceEditorSnapshot,
) {
    private val start = min(original.selectionStart, original.selectionEnd)
    private val end = max(original.selectionStart, original.selectionEnd)
    private val relativeStart = start - original.offset
    private val relativeEnd = end - original.offset
    private val prefix = original.text.take(relativeStart)
    private val suffix = original.text.drop(relativeEnd)
    private val selected = original.text.substring(relativeStart, relativeEnd)
    private var written = false
    var transcript = ""
        private set
    /**
     * Once cleared, every later plan, rollback and afterCheckpoint call returns null; nothing sets
     * it back to true.
     */
    private var valid = true

    fun plan(snapshot: VoiceEditorSnapshot, text: String): VoiceTranscriptEdit? {
        if (!valid) return null
        // Before the first accept, the editor must still hold the original text and selection;
        // afterwards it must hold prefix + transcript + suffix with a collapsed cursor right after
        // the transcript.
        val currentText = if (written) prefix + transcript + suffix else original.text
        val expectedCursor = start + transcript.length
        val selectionMatches = if (written) snapshot.selectionStart == expectedCursor &&
            snapshot.selectionEnd == expectedCursor
        else snapshot.selectionStart == original.selectionStart &&
                snapshot.selectionEnd == original.selectionEnd
        if (snapshot.offset != original.offset || snapshot.text != currentText || !selectionMatches) {
            valid = false
            return null
        }
        val oldTranscript = if (written) transcript else selected
        // Keeps the part shared with the written transcript so only the changed tail is replaced:
        // old "hello wor" and new "hello world" give prefix 9, so the edit inserts "ld" at
        // start+9.
        val replacementPrefix = if (written) {
            oldTranscript.commonPrefixWith(text).length
        } else {
            0
        }.let { candidate ->
            if (candidate > 0 && candidate < oldTranscript.length && oldTranscript[candidate - 1].isHighSurrogate()) {
                candidate - 1
            } else candidate
        }
        // Before anything is written, the edit spans the whole original selection.
        return VoiceTranscriptEdit(
            start = start + replacementPrefix,
            end = start + oldTranscript.length,
            replacement = text.drop(replacementPrefix),
            transcript = text,
        )
    }

    fun accept(edit: VoiceTranscriptEdit) {
        transcript = edit.transcript
        written = true
    }

    /**
     * Plans restoring the originally selected text over the written transcript; the caller must
     * still apply and accept the edit.
     */
    fun rollback(snapshot: VoiceEditorSnapshot): VoiceTranscriptEdit? =
        if (written) plan(snapshot, selected) else null

    /**
     * Starts a new revision that owns only the trailing remaining text. It needs the editor to
     * match exactly, which a no-op plan of the current transcript checks, and the transcript to
     * end with remaining.
     */
    fun afterCheckpoint(snapshot: VoiceEditorSnapshot, remaining: String): VoiceTranscriptRevision? {
        if (!written || !transcript.endsWith(remaining) || plan(snapshot, transcript) == null) {
            return null
        }
        val bounded = boundedVoiceEditorSnapshot(snapshot, remaining.length) ?: return null
        val checkpointStart = bounded.selectionEnd - remaining.length
        val relativeStart = checkpointStart - bounded.offset
        // The new original omits remaining, then accept marks it as already written, so the next
        // plan expects the bounded text unchanged.
        val next = create(
            bounded.copy(
                text = bounded.text.removeRange(relativeStart, relativeStart + remaining.length),
                selectionStart = checkpointStart,
                selectionEnd = checkpointStart,
            )
        ) ?: return null
        next.accept(
            VoiceTranscriptEdit(
                start = checkpointStart,
                end = checkpointStart,
                replacement = remaining,
                transcript = remaining,
            )
        )
        return next
    }

    companion object {
        fun create(snapshot: VoiceEditorSnapshot): VoiceTranscriptRevision? {
            val relativeStart = min(snapshot.selectionStart, snapshot.selectionEnd) - snapshot.offset
            val relativeEnd = max(snapshot.selectionStart, snapshot.selectionEnd) - snapshot.offset
            if (relativeStart < 0 || relativeEnd < relativeStart || relativeEnd > snapshot.text.length) {
                return null
            }
            return VoiceTranscriptRevision(snapshot)
        }
    }
}

/**
 * Trims the snapshot to the owned text before the selection plus up to 64 characters of context on each side.
 */
internal fun boundedVoiceEditorSnapshot(snapshot: VoiceEditorSnapshot, ownedLength: Int): VoiceEditorSnapshot? {
    val relativeStart = min(snapshot.selectionStart, snapshot.selectionEnd) - snapshot.offset
    val relativeEnd = max(snapshot.selectionStart, snapshot.selectionEnd) - snapshot.offset
    // Example: relativeStart 100 and ownedLength 10 give ownedStart 90, boundedStart 26 and an
    // offset raised by 26.
    val ownedStart = relativeStart - ownedLength
    if (ownedStart < 0 || relativeEnd > snapshot.text.length || relativeStart < 0) {
        return null
    }
    val boundedStart = max(0, ownedStart - 64)
    val boundedEnd = min(snapshot.text.length, relativeEnd + 64)
    return snapshot.copy(
        text = snapshot.text.substring(boundedStart, boundedEnd),
        offset = snapshot.offset + boundedStart,
    )
}

/**
 * Non-finite or out-of-range input falls back to safe values. Each index shifts the sine phase,
 * and the height stays in 0.12..1: level 0 always gives 0.12, and level 1 at a wave peak gives
 * 1.0.
 */
internal fun voiceWaveBarHeight(level: Float, phase: Float, index: Int): Float {
    val safeLevel = if (level.isFinite()) level.coerceIn(0f, 1f) else 0f
    val safePhase = if (phase.isFinite()) phase else 0f
    val wave = (sin(safePhase + index * 0.85f) + 1f) * 0.5f
    return (safeLevel * (wave * 0.66f + 0.22f) + 0.12f).coerceIn(0.12f, 1f)
}

/**
 * Strips leading and trailing whitespace from recognized text before it is used.
 */
internal fun voiceRecognitionText(text: String): String = text.trim()
