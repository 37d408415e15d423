/*
 * Enumerates the three warmup outcomes: SKIP, KEEP and START.
 */
package com.zenletra.ime

internal enum class ReplyWarmupDecision {
    SKIP,
    KEEP,
    START,
}
