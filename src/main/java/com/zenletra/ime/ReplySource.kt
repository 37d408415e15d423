/*
 * Bundles a reply draft with its screen context and the kind of source.
 */
package com.zenletra.ime

internal data class ReplySource(
    val draft: String,
    val screenContext: String,
    val kind: ReplySourceKind,
)
