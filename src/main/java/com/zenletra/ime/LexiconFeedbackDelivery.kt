/*
 * Four fixed values, compared by identity and ordered as declared.
 */
package com.zenletra.ime

import kotlinx.serialization.json.Json
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive

internal enum class LexiconFeedbackDelivery {
    ACCEPTED,
    RETRY,
    REJECTED,
    DISCARD
}

/**
 * Only a 2xx whose body says `"status":"accepted"` acknowledges the batch. A request the server
 * calls malformed or too large drops the batch; timeouts, throttling and server errors retry; any
 * other answer keeps the batch for a later run.
 */
internal fun lexiconFeedbackDelivery(responseCode: Int, body: String): LexiconFeedbackDelivery = when (responseCode) {
    in 200..299 -> if (runCatching {
            Json.parseToJsonElement(body).jsonObject["status"]?.jsonPrimitive?.content
        }.getOrNull() == "accepted"
    ) LexiconFeedbackDelivery.ACCEPTED else LexiconFeedbackDelivery.REJECTED
    400, 413, 422 -> LexiconFeedbackDelivery.DISCARD
    408, 429, in 500..599 -> LexiconFeedbackDelivery.RETRY
    else -> LexiconFeedbackDelivery.REJECTED
}
