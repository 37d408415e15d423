/*
 * Lists dictation badge phases with ring sweeps; only STARTING and PROCESSING sweep nonzero.
 */
package com.zenletra.ime

internal enum class DictationBadgePhase(
    val ringSweep: Float,
) {
    IDLE(0f),
    STARTING(90f),
    LISTENING(0f),
    PROCESSING(230f),
    ERROR(0f),
}
