/*
 * Lists reply source kinds, each flagging whether warmup is allowed and whether it is a
 * screenshot; screenshot defaults to false.
 */
package com.zenletra.ime

internal enum class ReplySourceKind(
    val allowsWarmup: Boolean,
    val screenshot: Boolean = false,
) {
    EXPLICIT_PASTE(allowsWarmup = false),
    IMPORTED_IMAGE(allowsWarmup = false, screenshot = true),
    AUTO_TRANSCRIPT(allowsWarmup = true, screenshot = true),
    LIVE_CHAT(allowsWarmup = true),
    AUTO_CLIPBOARD(allowsWarmup = false),
}
