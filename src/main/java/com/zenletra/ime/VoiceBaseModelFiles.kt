/*
 * Holds the encoder, decoder, joiner and tokens files as one value.
 */
package com.zenletra.ime

import java.io.File

data class VoiceBaseModelFiles(
    val encoder: File,
    val decoder: File,
    val joiner: File,
    val tokens: File
)
