/*
 * Produces an AI text suggestion for a request by passing it through input, consent and privacy
 * gates, then trying the optional material library, then the in-memory cache, and finally a
 * time-limited transport call whose trimmed result is cached. All work runs on the injected
 * dispatcher. Failures are returned as a Result rather than thrown, except cancellation.
 */
package com.zenletra.core

import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeoutOrNull

class AiOrchestrator(
    private val transport: AiTransport,
    private val cache: MemorySuggestionCache = MemorySuggestionCache(),
    private val dispatcher: CoroutineDispatcher = Dispatchers.Default,
    private val requestTimeoutMillis: Long = 16_000L,
    private val materials: AiMaterialLibrary? = null,
) {
    suspend fun suggest(
        request: AiRequest,
        forceCloud: Boolean = false,
        refresh: Boolean = false,
    ): Result<AiSuggestion> = withContext(dispatcher) {
        // Only the opener task may have a blank draft; for any other task, a blank draft fails
        // before the consent and privacy checks run.
        if (request.draft.isBlank() && request.task != AiTask.OPENER) {
            return@withContext Result.failure(IllegalArgumentException("Draft is empty"))
        }
        if (!request.allowCloud) {
            return@withContext Result.failure(IllegalStateException("Cloud AI requires explicit consent"))
        }
        // Every free-text field is screened, and a null styleInstruction is checked as an empty
        // string.
        if (PrivacyRedactor.isSensitive(request.draft)
            || PrivacyRedactor.isSensitive(request.context)
            || PrivacyRedactor.isSensitive(request.persona)
            || PrivacyRedactor.isSensitive(request.styleInstruction.orEmpty())
            || PrivacyRedactor.isSensitive(request.openerScene)
        ) {
            return@withContext Result.failure(IllegalStateException("Sensitive content is never uploaded"))
        }
        // 本地素材库：命中优先复用；forceCloud / refresh 时跳过。
        if (!forceCloud && !refresh) {
            // A material-library hit is returned directly and is never written to the cache.
            materials?.suggest(request)?.let { return@withContext Result.success(it) }
        }

        val prompt = PromptComposer.compose(request)
        // The task, style and opener-category wire names are joined with colons ahead of the
        // prompt, so the same prompt under a different style gets its own entry.
        val cacheKey = "${request.task.wireName}:${request.style.wireName}:${request.openerCategory.wireName}:$prompt"
        // forceCloud or refresh only skips the cache read; the new cloud result still overwrites
        // the entry below.
        if (!forceCloud && !refresh) {
            cache.get(cacheKey)?.let { return@withContext Result.success(it) }
        }
        // runCatching would also catch coroutine cancellation, so onFailure rethrows it to keep
        // cancellation from turning into a failed Result.
        runCatching {
            // On expiry, withTimeoutOrNull returns null instead of throwing, and the elvis
            // operator turns that into an ordinary failure.
            val text = withTimeoutOrNull(requestTimeoutMillis) {
                transport.complete(prompt, request.style, request.task, request.openerCategory).trim()
            } ?: error("AI request timed out")
            if (text.isBlank()) error("AI task returned an empty result")
            AiSuggestion(text, "cloud").also { cache.put(cacheKey, it) }
        }.onFailure { if (it is CancellationException) throw it }
    }
}
