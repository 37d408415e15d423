package com.zenletra.ime

import kotlinx.coroutines.delay

internal suspend fun awaitEmbeddedVoiceTimeout(
    timeout: Long,
    service: AixKeyboardService,
    source: EmbeddedVoiceRecognizer,
    token: Long
) {
    delay(timeout)
    // Act only if this recognizer and session token still own voice input after the delay, so a
    // stale timer cannot fail a newer session.
    if (
        service.embeddedVoiceRecognizer === source &&
        voiceSessionCallbackAllowed(service.voiceSession, token)
    ) {
        val message = if (service.embeddedVoiceReady) {
            "语音识别处理超时，请重试"
        } else {
            "离线语音准备超时，请重试"
        }
        val update = reduceVoiceSession(
            service.voiceSession,
            VoiceSessionAction.Error(token, message)
        )
        service.voiceSession = update.state
        service.finishEmbeddedVoiceRecognition(
            source,
            VoicePhase.ERROR,
            message
        )
    }
}
