/*
 * Chooses which request and reply JSON shape LocalLlmAssociationClient uses.
 */
package com.zenletra.core

enum class LocalLlmBackend { OLLAMA, OPENAI_COMPATIBLE }
