/*
 * Immutable text result with an optional nullable flag that defaults to null.
 */
package com.zenletra.ime

internal data class EmbeddedVoiceHypothesis(val text: String, val startsNewWord: Boolean? = null)
