/*
 * Holds settings for a local language-model backend, disabled and blank by default.
 */
package com.zenletra.core

data class LocalLlmConfig(
    val enabled: Boolean = false,
    val backend: LocalLlmBackend = LocalLlmBackend.OLLAMA,
    val endpoint: String = "",
    val model: String = "",
    val apiKey: String = "",
)
