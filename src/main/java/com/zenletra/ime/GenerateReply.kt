/*
 * Awaits a prewarmed reply suggestion or fetches a fresh one, then writes it into the editor only
 * if the request is still current. Staleness is judged against the service's shared state: reply
 * generation, editor generation, original text and version, the bound input connection, editor
 * snapshot and selection. Loading indicators are cleared whenever the request generation still
 * matches, even when the result is later thrown away.
 */
package com.zenletra.ime

import android.os.SystemClock
import android.util.Log
import android.view.inputmethod.InputConnection

import com.zenletra.core.AiSuggestion

import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.ensureActive

internal suspend fun AixKeyboardService.generateReply(
    warmup: ReplyWarmup?,
    styleId: String,
    bubble: String,
    recentInput: String,
    source: ReplySource,
    forceCloud: Boolean,
    requestingReply: Boolean,
    requestGeneration: Long,
    requestEditorGeneration: Long,
    requestOriginalVersion: Long,
    requestConnection: InputConnection?,
    requestEditorSnapshot: AiHostEditorSnapshot?,
    requestStartedAt: Long
) {

    // If the warmup or its deferred is null, a new fetch is started here instead.
    val result: Result<AiSuggestion> = warmup?.deferred?.await()
        ?: fetchReplySuggestion(styleId, bubble, recentInput, source, forceCloud, true)

    // The conversation is synced only for reply requests that are still the newest generation.
    if (requestingReply && requestGeneration == aiReplyGeneration) syncReplyConversation()
    if (requestGeneration == aiReplyGeneration) { setGenerating(false); setAiLoadingButton(null) }
    // A mismatch on either check drops the result silently, with no status message, since a newer
    // request owns the UI.
    if (!aiReplyResponseIsCurrent(requestGeneration, aiReplyGeneration, requestEditorGeneration, editorGeneration, bubble, activeAiOriginal) ||
        requestOriginalVersion != aiOriginalVersion
    ) return
    // A null connection or snapshot is treated like a changed editor, so the user is asked to
    // regenerate instead of getting a commit into the wrong field.
    if (requestConnection == null || requestEditorSnapshot == null || !aiHostEditorIsCurrent(requestConnection, currentInputConnection, privateDraftEditing, requestEditorSnapshot, selectionStart, selectionEnd)) {
        setAiStatus("输入内容或编辑位置已变化，请重新生成。"); return
    }
    setGenerating(false)
    setAiLoadingButton(null)
    // Throws if the coroutine was cancelled during the await, before anything is committed.
    currentCoroutineContext().ensureActive()
    // Currency is checked again in each branch right before the editor or status is touched.
    result.onSuccess { suggestion ->
        if (aiReplyResponseIsCurrent(requestGeneration, aiReplyGeneration, requestEditorGeneration, editorGeneration, bubble, activeAiOriginal) &&
            requestOriginalVersion == aiOriginalVersion
        ) {
            setSuggestions(emptyList())
            val commitStartedAt = SystemClock.elapsedRealtime()
            setAiReplyFilled(commitSuggestion(suggestion.text, requestConnection))
            // generateMs runs from request start to commit start, while commitMs covers only the
            // commit call.
            Log.i("AixKeyAi", "task=${aiTask.wireName} source=${suggestion.source} cached=${suggestion.cached} prefetched=${warmup != null} generateMs=${commitStartedAt - requestStartedAt} commitMs=${SystemClock.elapsedRealtime() - commitStartedAt} applied=$aiReplyFilled")
        }
    }.onFailure {
        if (aiReplyResponseIsCurrent(requestGeneration, aiReplyGeneration, requestEditorGeneration, editorGeneration, bubble, activeAiOriginal) &&
            requestOriginalVersion == aiOriginalVersion
        ) { setSuggestions(emptyList()); setAiStatus("生成失败，请重试。") }
    }
}
