/*
 * Pairs a warmup key with a deferred that completes with a suggestion or a failure.
 */
package com.zenletra.ime

import com.zenletra.core.AiSuggestion
import kotlin.Result
import kotlinx.coroutines.CompletableDeferred

internal class ReplyWarmup(
    val key: ReplyWarmupKey,
    val deferred: CompletableDeferred<Result<AiSuggestion>>,
)
