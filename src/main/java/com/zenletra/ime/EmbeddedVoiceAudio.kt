package com.zenletra.ime

interface EmbeddedVoiceAudio : AutoCloseable {
    @Throws(EmbeddedVoiceFailure::class)
    fun start()
    fun read(buffer: ShortArray): Int
    fun isSilenced(): Boolean
    fun stopCapture()
}
