package com.zenletra.ime

import java.security.MessageDigest
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.content
import kotlinx.serialization.json.int
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.long

/**
 * Each check throws IllegalArgumentException through require. Size and SHA-256 are checked before
 * decoding, so bytes whose hash does not match are never parsed.
 */
fun verifyContextModelUpdate(manifest: JsonObject, bytes: ByteArray): LocalContextModel {
    require(manifest.getValue("schemaVersion").jsonPrimitive.int == 1)
    require(bytes.size in 1..512 * 1024)
    require(bytes.size == manifest.getValue("sizeBytes").jsonPrimitive.int)
    // Lowercase hex, two digits per byte, so the manifest hash must also be lowercase.
    val hash = MessageDigest.getInstance("SHA-256").digest(bytes).joinToString("") { "%02x".format(it.toInt() and 0xff) }
    require(hash == manifest.getValue("sha256").jsonPrimitive.content)

    val localModel = LocalContextModel.decode(String(bytes, Charsets.UTF_8))
    require(localModel.revision > 0 && localModel.revision == manifest.getValue("version").jsonPrimitive.long)
    return localModel
}
