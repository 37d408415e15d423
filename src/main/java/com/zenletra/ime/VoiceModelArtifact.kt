package com.zenletra.ime

/**
 * One file of a voice model set: its name in the model folder, exact size and SHA-256. The set's
 * files share one download folder, so each file is fetched from the folder URL plus its name.
 */
data class VoiceModelArtifact(
    val name: String,
    val bytes: Long,
    val sha256: String,
    val baseUrl: String,
) {
    val url: String get() = "$baseUrl/$name"
}
