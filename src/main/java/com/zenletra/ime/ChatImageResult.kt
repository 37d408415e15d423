package com.zenletra.ime

/**
 * Process-local handoff of a single pending text result for one package and
 * input field. A pending result expires after ten minutes.
 */
object ChatImageResult {
    data class Result(
        val text: String,
        val packageName: String,
        val fieldId: Int,
        val createdAt: Long,
    )

    var pending: Result? = null

    fun consume(packageName: String, fieldId: Int, now: Long = System.currentTimeMillis()): String? {
        val current = pending ?: return null
        // Expiry is checked before the match, so a stale result is discarded even when another
        // field asks.
        if (now - current.createdAt > 10 * 60_000L) {
            pending = null
            return null
        }
        // A result for another package or field stays pending for its own field.
        if (current.packageName != packageName || current.fieldId != fieldId) return null
        pending = null
        return current.text
    }
}
