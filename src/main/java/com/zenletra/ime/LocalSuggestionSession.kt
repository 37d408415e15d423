package com.zenletra.ime

/** Tracks suggestion requests so only the latest one, for the same context and a non-private editor, is current. */
class LocalSuggestionSession {
    private var sequence = 0L

    /**
     * Each request advances the sequence, which supersedes every earlier token.
     */
    fun request(context: LocalSuggestionContext): LocalSuggestionToken =
        LocalSuggestionToken(++sequence, context)

    fun invalidate() {
        // No token is issued, so every outstanding token becomes stale.
        sequence += 1
    }

    /**
     * A private editor never has a current token.
     */
    fun isCurrent(token: LocalSuggestionToken, context: LocalSuggestionContext): Boolean =
        token.sequence == sequence && token.context == context && !context.privateEditor
}

/**
 * Keeps the first three local entries ahead of generated ones and the rest after; duplicates keep
 * their earliest place; at most 24 returned.
 */
internal fun mergeLocalAssociations(
    local: List<String>,
    generated: List<String>
): List<String> = (local.take(3) + generated + local.drop(3)).distinct().take(24)
