/*
 * Four fixed values, compared by identity and ordered as declared.
 */
package com.zenletra.ime

internal enum class LexiconFeedbackDelivery {
    ACCEPTED,
    RETRY,
    REJECTED,
    DISCARD
}
