/*
 * Checked exception whose message text describes a voice failure.
 */
package com.zenletra.ime

internal class EmbeddedVoiceFailure(message: String) : Exception(message)
