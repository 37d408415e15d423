/*
 * Holds request fields; task and opener_category default to "reply" and "daily".
 */
package com.zenletra.core

data class BackendGeneratePayload(
    val message: String,
    val style: String,
    val context_messages: List<String>,
    val task: String = "reply",
    val opener_category: String = "daily",
)
