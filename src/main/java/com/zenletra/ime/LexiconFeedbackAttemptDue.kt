package com.zenletra.ime

/**
 * An upload is attempted at most once every 30 minutes, the workers' backoff; a clock set back
 * before the last attempt makes it due at once.
 */
internal fun lexiconFeedbackAttemptDue(now: Long, lastAttempt: Long): Boolean =
    now < lastAttempt || now - lastAttempt >= 30 * 60_000L
