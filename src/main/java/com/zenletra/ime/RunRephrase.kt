/*
 * Sends one polish request through the orchestrator and writes the outcome into the service's
 * rephrase and polish state. Each call carries a token, and once rephraseGeneration has moved past
 * that token the call changes nothing, including rephraseBusy. The suggestion is applied only
 * while editorGeneration still equals the value captured for the request.
 */
package com.zenletra.ime

import android.view.inputmethod.InputConnection

import com.zenletra.core.AiOrchestrator
import com.zenletra.core.AiRequest
import com.zenletra.core.AiTask
import com.zenletra.core.ReplyStyle

internal suspend fun AixKeyboardService.runRephrase(
    orchestrator: AiOrchestrator,
    requestOriginal: String,
    customStyle: AiCustomStyle?,
    persona: AiPersona,
    token: Long,
    requestEditorGeneration: Long,
    kind: PolishSourceKind,
    snapshot: String,
    sourceStart: Int,
    sourceEnd: Int,
    connection: InputConnection?
) {
    try {
        // Persona is flattened to "name：description；语气：voice"; the result is never sent.
        val result = orchestrator.suggest(
            AiRequest(
                draft = requestOriginal,
                style = ReplyStyle.fromLabel(customStyle?.label ?: ""),
                persona = persona.name + "：" + persona.description + "；语气：" + persona.voice,
                allowCloud = true,
                task = AiTask.POLISH,
                styleInstruction = customStyle?.instruction
            ),
            true,
            true
        )
        // A newer rephrase request has superseded this one.
        if (token != rephraseGeneration) return
        // A failure only sets a retry message, and the polish source fields keep their old values.
        if (result.isFailure) {
            if (token == rephraseGeneration) rephraseStatus = "生成失败，请重试。"
        } else {
            val suggestion = result.getOrThrow()
            // A mismatched editor generation means the text or cursor moved during suggest, so the
            // suggestion is dropped.
            if (token != rephraseGeneration || editorGeneration != requestEditorGeneration) {
                rephraseStatus = "原文或光标已变化，请重新读取。"
            } else {
                // The source fields are set before applying and stay set even when applying fails.
                polishSourceKind = kind
                polishSourceSnapshot = snapshot
                polishSourceStart = sourceStart
                polishSourceEnd = sourceEnd
                polishSourceGeneration = requestEditorGeneration
                val applied = applyPolishedDraft(suggestion.text, connection)
                aiReplyFilled = false
                // If applying fails, rephraseStatus copies whatever aiStatus holds after the call;
                // if it succeeds, aiStatus takes the success text.
                rephraseStatus = if (applied) "已换个说辞，不会自动发送。" else aiStatus
                if (applied) {
                    aiStatus = rephraseStatus
                    refreshAssociations()
                }
            }
        }
    } finally {
        // This also runs on exception or cancellation, but a superseded call leaves rephraseBusy
        // for the newer request.
        if (token == rephraseGeneration) rephraseBusy = false
    }
}
