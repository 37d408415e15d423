/*
 * Closable contract that maps a whole float sample buffer to a text result.
 */
package com.zenletra.ime

internal interface EmbeddedVoiceCorrector : AutoCloseable {
    fun correct(samples: FloatArray): String
}
