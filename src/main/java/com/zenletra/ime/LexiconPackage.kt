/*
 * Describes a downloadable lexicon package. decode reads it from JSON, and init throws on a
 * non-positive version, a size outside 1 byte to 32 MiB, or a hash that is not 64 hex digits.
 */
package com.zenletra.ime

import kotlinx.serialization.json.Json
import kotlinx.serialization.json.int
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.long

data class LexiconPackage(
    val version: Long,
    val sizeBytes: Int,
    val sha256: String,
    val downloadPath: String? = null
) {
    init {
        require(version > 0 && sizeBytes in 1..MaxPackageBytes)
        require(sha256.matches(Sha256))
    }

    companion object {
        fun decode(text: String): LexiconPackage {
            val root = Json.parseToJsonElement(text).jsonObject
            // Only schema version 1 is read; any other value, or a missing required key, throws.
            require(root.getValue("schemaVersion").jsonPrimitive.int == 1)
            return LexiconPackage(
                version = root.getValue("version").jsonPrimitive.long,
                sizeBytes = root.getValue("sizeBytes").jsonPrimitive.int,
                sha256 = root.getValue("sha256").jsonPrimitive.content.lowercase(),
                downloadPath = root["downloadPath"]?.jsonPrimitive?.content
            )
        }

        private const val MaxPackageBytes = 32 * 1024 * 1024
        private val Sha256 = Regex("[0-9a-fA-F]{64}")
    }
}
