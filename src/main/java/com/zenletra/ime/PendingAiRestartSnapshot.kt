/*
 * Bundles AI task state into one immutable value: the task, its suggestions and status, a polish
 * source range with its snapshot text, and reply context strings.
 */
package com.zenletra.ime

import com.zenletra.core.AiTask

/**
 * As a data class, two snapshots are equal only when all nineteen fields match; only style and
 * polishSourceKind may be null.
 */
internal data class PendingAiRestartSnapshot(
    val validatedAutoClipboard: String,
    val polishOriginal: String,
    val openerContext: String,
    val task: AiTask,
    val suggestions: List<String>,
    val status: String,
    val style: String?,
    val polishSourceGeneration: Long,
    val polishSourceStart: Int,
    val polishSourceEnd: Int,
    val polishSourceSnapshot: String,
    val polishSourceKind: PolishSourceKind?,
    val customizationRevision: Long,
    val replyFilled: Boolean,
    val imageContext: String,
    val importedReplyImage: Boolean,
    val explicitClipboard: String,
    val replyPartnerKey: String,
    val liveContextSnapshot: String
)
