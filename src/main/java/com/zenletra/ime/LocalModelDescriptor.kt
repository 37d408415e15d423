/*
 * Describes a local model by display name, size in bytes and revision.
 */
package com.zenletra.ime

data class LocalModelDescriptor(
    val displayName: String,
    val sizeBytes: Long,
    val revision: String
)
