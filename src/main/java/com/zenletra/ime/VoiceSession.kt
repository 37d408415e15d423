/*
 * Works as a pure state machine for a voice input session: reduceVoiceSession takes the current
 * VoiceSessionState and an action, and returns the next state plus the effects the caller must
 * carry out (start, stop or cancel the recognizer, show an error, commit text). Every new Press,
 * Cancel or EditorLost raises the session token, and recognizer callbacks carry the token they
 * were started with, so late callbacks from an earlier session fall through as no-ops.
 * commitVoiceFinalResult wraps the reducer for final results and checks the editor before writing.
 * The remaining helpers map drag distance and RMS readings onto UI decisions.
 */
package com.zenletra.ime

/**
 * voicePressGestureOutcome returns CANCEL for a drag value at or above this.
 */
const val VOICE_CANCEL_DRAG_DISTANCE_DP = 72f
/**
 * Applied as a negative bound: drag values at or below -48 give LOCK.
 */
const val VOICE_LOCK_DRAG_DISTANCE_DP = 48f

/**
 * Never mutates its input; the caller must replace its state with the returned one and run the
 * effects in order.
 */
fun reduceVoiceSession(
    state: VoiceSessionState,
    action: VoiceSessionAction,
): VoiceSessionTransition {
    // Recognizer callbacks from an earlier session are ignored.
    if (action is VoiceSessionAction.EndOfSpeech && action.sessionToken != state.sessionToken) {
        // Returning the state unchanged with no effects makes a stale callback do nothing, e.g.
        // token 4 arriving after a Cancel raised the state's token to 5.
        return VoiceSessionTransition(state)
    }
    if (action is VoiceSessionAction.PartialPreview && action.sessionToken != state.sessionToken) {
        return VoiceSessionTransition(state)
    }
    if (action is VoiceSessionAction.FullRevision && action.sessionToken != state.sessionToken) {
        return VoiceSessionTransition(state)
    }
    if (action is VoiceSessionAction.Checkpoint && action.sessionToken != state.sessionToken) {
        return VoiceSessionTransition(state)
    }
    if (action is VoiceSessionAction.FinalResult && action.sessionToken != state.sessionToken) {
        return VoiceSessionTransition(state)
    }
    if (action is VoiceSessionAction.Error && action.sessionToken != state.sessionToken) {
        return VoiceSessionTransition(state)
    }

    return when (action) {
        // A new session starts only from a resting phase, with a fresh token and cleared preview
        // and flags, so nothing carries over from the last session.
        VoiceSessionAction.Press -> when (state.phase) {
            VoicePhase.IDLE,
            VoicePhase.SUCCESS,
            VoicePhase.ERROR,
            -> VoiceSessionTransition(
                state = state.copy(
                    phase = VoicePhase.LISTENING,
                    sessionToken = nextVoiceSessionToken(state.sessionToken),
                    partialPreview = "",
                    hasFullRevision = false,
                    hasCheckpoint = false,
                ),
                effects = listOf(VoiceSessionEffect.StartRecognizer),
            )
            // Pressing during a running session is ignored, so a second recognizer is never
            // started.
            VoicePhase.LISTENING,
            VoicePhase.LOCKED,
            VoicePhase.PROCESSING,
            -> VoiceSessionTransition(state)
        }
        // Goes to IDLE and bumps the token even when already idle; CancelRecognizer is emitted
        // only if a recognizer was active (LISTENING, LOCKED or PROCESSING).
        VoiceSessionAction.Cancel -> VoiceSessionTransition(
            state = state.copy(
                phase = VoicePhase.IDLE,
                sessionToken = nextVoiceSessionToken(state.sessionToken),
                partialPreview = "",
                hasFullRevision = false,
                hasCheckpoint = false,
            ),
            effects = if (state.active) listOf(VoiceSessionEffect.CancelRecognizer) else emptyList(),
        )
        // Handled exactly like Cancel.
        VoiceSessionAction.EditorLost -> VoiceSessionTransition(
            state = state.copy(
                phase = VoicePhase.IDLE,
                sessionToken = nextVoiceSessionToken(state.sessionToken),
                partialPreview = "",
                hasFullRevision = false,
                hasCheckpoint = false,
            ),
            effects = if (state.active) listOf(VoiceSessionEffect.CancelRecognizer) else emptyList(),
        )
        VoiceSessionAction.Release -> when (state.phase) {
            // In LOCKED, Release is ignored, so recording continues after the press ends until
            // Stop arrives.
            VoicePhase.LISTENING -> VoiceSessionTransition(
                state = state.copy(phase = VoicePhase.PROCESSING),
                effects = listOf(VoiceSessionEffect.StopRecognizer),
            )
            else -> VoiceSessionTransition(state)
        }
        VoiceSessionAction.Lock -> when (state.phase) {
            // Only the phase changes; no effect is emitted and the recognizer keeps running.
            VoicePhase.LISTENING -> VoiceSessionTransition(state.copy(phase = VoicePhase.LOCKED))
            else -> VoiceSessionTransition(state)
        }
        VoiceSessionAction.Stop -> when (state.phase) {
            VoicePhase.LISTENING,
            VoicePhase.LOCKED,
            -> VoiceSessionTransition(
                state = state.copy(phase = VoicePhase.PROCESSING),
                effects = listOf(VoiceSessionEffect.StopRecognizer),
            )
            else -> VoiceSessionTransition(state)
        }
        is VoiceSessionAction.EndOfSpeech -> when (state.phase) {
            // Moves to PROCESSING without a StopRecognizer effect.
            VoicePhase.LISTENING,
            VoicePhase.LOCKED,
            -> VoiceSessionTransition(state.copy(phase = VoicePhase.PROCESSING))
            else -> VoiceSessionTransition(state)
        }
        is VoiceSessionAction.PartialPreview -> VoiceSessionTransition(
            state = if (voicePartialPreviewAllowed(state.phase) && !state.hasFullRevision) {
                // Taken only while listening or locked and only if no full revision is pending, so
                // a partial never overwrites a full revision's text.
                state.copy(partialPreview = action.text)
            } else {
                state
            },
        )
        is VoiceSessionAction.FullRevision -> VoiceSessionTransition(
            state = if (state.active) {
                // Accepted in any active phase, PROCESSING included; hasFullRevision then blocks
                // partials until a Checkpoint clears it.
                state.copy(
                    partialPreview = action.text,
                    hasFullRevision = true,
                )
            } else {
                state
            },
        )
        is VoiceSessionAction.Checkpoint -> VoiceSessionTransition(
            state = if (state.active) {
                // Preview becomes the unconfirmed rest, partials resume, and hasCheckpoint stays
                // true once any checkpoint confirmed text, until the next Press, Cancel or
                // EditorLost.
                state.copy(
                    partialPreview = action.remainingText,
                    hasFullRevision = false,
                    hasCheckpoint = state.hasCheckpoint || action.confirmedText,
                )
            } else {
                state
            },
        )
        is VoiceSessionAction.FinalResult -> {
            val acceptingPhases = setOf(
                VoicePhase.LISTENING,
                VoicePhase.LOCKED,
                VoicePhase.PROCESSING,
            )
            // A final result arriving after SUCCESS, ERROR or IDLE is dropped.
            if (state.phase !in acceptingPhases) {
                VoiceSessionTransition(state)
            } else when {
                // Blank text still counts as success when a checkpoint confirmed text earlier;
                // nothing is committed.
                action.text.isBlank() && state.hasCheckpoint -> VoiceSessionTransition(
                    state.copy(phase = VoicePhase.SUCCESS, partialPreview = ""),
                )
                // Blank text with no checkpoint ends in ERROR with a fixed message.
                action.text.isBlank() -> VoiceSessionTransition(
                    state = state.copy(phase = VoicePhase.ERROR, partialPreview = ""),
                    effects = listOf(VoiceSessionEffect.ShowError("没有听清，请重试")),
                )
                else -> VoiceSessionTransition(
                    state = state.copy(phase = VoicePhase.SUCCESS, partialPreview = ""),
                    effects = listOf(VoiceSessionEffect.CommitFinal(action.text)),
                )
            }
        }
        is VoiceSessionAction.Error -> {
            val acceptingPhases = setOf(
                VoicePhase.LISTENING,
                VoicePhase.LOCKED,
                VoicePhase.PROCESSING,
            )
            // A blank message is replaced by a fixed default before ShowError is emitted.
            if (state.phase !in acceptingPhases) {
                VoiceSessionTransition(state)
            } else VoiceSessionTransition(
                state = state.copy(phase = VoicePhase.ERROR, partialPreview = ""),
                effects = listOf(
                    VoiceSessionEffect.ShowError(
                        action.message.ifBlank { "语音识别失败，请重试" },
                    ),
                ),
            )
        }
    }
}

/**
 * Calls editorIsCurrent and commitText only when the reducer asks to commit; on success the
 * returned transition still contains the CommitFinal effect, although commitText has already run.
 */
fun commitVoiceFinalResult(
    state: VoiceSessionState,
    sessionToken: Long,
    text: String,
    editorIsCurrent: () -> Boolean,
    commitText: (String) -> Boolean,
): VoiceSessionTransition {
    val transition = reduceVoiceSession(
        state = state,
        action = VoiceSessionAction.FinalResult(sessionToken, text),
    )
    // Stale token, inactive phase or blank text yields no CommitFinal, so neither callback runs.
    val commitEffect = transition.effects
        .filterIsInstance<VoiceSessionEffect.CommitFinal>()
        .firstOrNull()
        ?: return transition
    // Failure results are built from the input state, not the reducer's SUCCESS state, and carry
    // no CommitFinal effect.
    if (!editorIsCurrent()) {
        return VoiceSessionTransition(
            state = state.copy(phase = VoicePhase.ERROR, partialPreview = ""),
            effects = listOf(VoiceSessionEffect.ShowError("输入框已变化，未输入识别结果")),
        )
    }
    if (!commitText(commitEffect.text)) {
        return VoiceSessionTransition(
            state = state.copy(phase = VoicePhase.ERROR, partialPreview = ""),
            effects = listOf(VoiceSessionEffect.ShowError("无法写入当前输入框，请重试")),
        )
    }
    return transition
}

fun voicePartialPreviewAllowed(state: VoiceSessionState): Boolean =
    state.phase == VoicePhase.LISTENING || state.phase == VoicePhase.LOCKED

fun voicePartialPreviewAllowed(phase: VoicePhase): Boolean =
    phase == VoicePhase.LISTENING || phase == VoicePhase.LOCKED

/**
 * Both must hold: a matching token in SUCCESS phase, for instance, returns false.
 */
fun voiceSessionCallbackAllowed(state: VoiceSessionState, sessionToken: Long): Boolean =
    state.sessionToken == sessionToken && state.active

/**
 * For example -50 gives LOCK, 80 gives CANCEL and 30 gives RECORDING.
 */
fun voicePressGestureOutcome(verticalDragDp: Float): VoicePressGestureOutcome = when {
    verticalDragDp <= -VOICE_LOCK_DRAG_DISTANCE_DP -> VoicePressGestureOutcome.LOCK
    verticalDragDp >= VOICE_CANCEL_DRAG_DISTANCE_DP -> VoicePressGestureOutcome.CANCEL
    else -> VoicePressGestureOutcome.RECORDING
}

fun voiceRmsLevel(rmsdB: Float): Float {
    // NaN would pass through coerceIn unchanged, so it is mapped to 0 first.
    if (rmsdB.isNaN() || rmsdB.isInfinite()) return 0f
    // Linear map clamped to 0..1: -2 dB gives 0, 4 dB gives 0.5, 10 dB and above give 1.
    return ((rmsdB + 2f) / 12f).coerceIn(0f, 1f)
}

/**
 * Wraps from Long.MAX_VALUE to 1, skipping 0, the token of a default state.
 */
private fun nextVoiceSessionToken(token: Long): Long =
    if (token == Long.MAX_VALUE) 1L else token + 1L
