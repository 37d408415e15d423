/*
 * Closable streaming contract: feed float samples, decode, read hypotheses, and query endpoint and
 * readiness.
 */
package com.zenletra.ime

internal interface EmbeddedVoiceDecoder : AutoCloseable {
    fun accept(samples: FloatArray)
    fun decode()
    fun result(): EmbeddedVoiceHypothesis
    fun isEndpoint(): Boolean
    fun restart()
    fun reset()
    fun isReady(): Boolean
    fun inputFinished()
}
