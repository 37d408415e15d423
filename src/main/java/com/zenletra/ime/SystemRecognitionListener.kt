/*
 * Handles the callbacks of one speech recognition session and routes them into the keyboard
 * service's voice session state. Most callbacks first check that the service still holds this
 * exact recognizer and that voiceSessionCallbackAllowed accepts the session token, so events from
 * a replaced recognizer are dropped. Partial and segment results build text through
 * streamingTranscript and push previews to the editor. Final text is committed through
 * commitVoiceFinalResult. Errors either restart listening another way or end the session with a
 * message. receivedTranscript and backend are Ref holders, so the flag set here and the backend
 * read here are shared with whoever holds the same Ref.
 */
package com.zenletra.ime

import android.Manifest
import android.content.pm.PackageManager
import android.os.Build
import android.os.Bundle
import android.speech.RecognitionListener
import android.speech.SpeechRecognizer
import android.util.Log
import android.view.inputmethod.InputConnection
import kotlin.jvm.internal.Ref

/**
 * sessionEditorGeneration and sessionInputConnection capture the editor at session start; later
 * checks compare them with the service's current values to detect a changed editor.
 */
class SystemRecognitionListener(
    private val service: AixKeyboardService,
    private val speechRecognizer: SpeechRecognizer,
    private val sessionToken: Long,
    private val sessionEditorGeneration: Long,
    private val sessionInputConnection: InputConnection,
    private val receivedTranscript: Ref.BooleanRef,
    private val backend: Ref.ObjectRef<VoiceRecognizerBackend>,
    private val segmented: Boolean,
    private val segmentedRequested: Boolean,
    private val initialForegroundTarget: VoiceRecognitionTarget?,
    private val streamingTranscript: VoiceRecognitionTranscript
) : RecognitionListener {
    override fun onResults(bundle: Bundle) {
        if (service.recognizer !== speechRecognizer ||
            !voiceSessionCallbackAllowed(service.voiceSession, sessionToken)
        ) return
        // A set finalizing token means this session's result is already being committed, so a
        // second delivery is ignored. onEndOfSegmentedSession calling onResults after a real
        // result is one such case.
        if (service.voiceFinalizingSessionToken == sessionToken) return
        service.voiceResultTimeoutJob?.cancel()
        // Only the first candidate is used; a missing list or candidate yields an empty string,
        // which is still passed on for the reducer to judge.
        val text = bundle.getStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION)
            ?.firstOrNull()
            ?.let(::voiceRecognitionText)
            .orEmpty()
        // This is set before committing so that a late onError for the same token returns early
        // instead of overwriting the outcome.
        service.voiceFinalizingSessionToken = sessionToken
        val transition = commitVoiceFinalResult(
            service.voiceSession,
            sessionToken,
            text,
            {
                // The commit is allowed only while the same editor generation and connection are
                // active, the field is not a password field, and voiceInputAllowed accepts the
                // mode and input type. The input type is 0 when there is no EditorInfo.
                service.editorGeneration == sessionEditorGeneration &&
                    service.editorConnection === sessionInputConnection &&
                    !service.isPasswordField &&
                    voiceInputAllowed(service.inputMode, service.currentInputEditorInfo?.inputType ?: 0)
            },
            { service.commitVoiceResult(it, sessionEditorGeneration, sessionInputConnection) }
        )
        service.voiceSession = transition.state
        // Success is decided by whether the reducer emitted a CommitFinal effect. Otherwise, the
        // first ShowError message is shown, or a generic retry message if there is none.
        val commit = transition.effects.filterIsInstance<VoiceSessionEffect.CommitFinal>().firstOrNull()
        if (commit != null) {
            service.finishVoiceRecognition(speechRecognizer, VoicePhase.SUCCESS, "已输入：${commit.text}")
        } else {
            val error = transition.effects.filterIsInstance<VoiceSessionEffect.ShowError>().firstOrNull()?.message
                ?: "没有听清，请重试"
            service.finishVoiceRecognition(speechRecognizer, VoicePhase.ERROR, error)
        }
    }
    override fun onReadyForSpeech(params: Bundle) {
        if (voiceSessionCallbackAllowed(service.voiceSession, sessionToken) &&
            service.voiceSession.phase == VoicePhase.LISTENING) {
            service.updateVoiceState(speechRecognizer, VoicePhase.LISTENING, "请说话…")
        }
    }
    override fun onBeginningOfSpeech() {
        if (voiceSessionCallbackAllowed(service.voiceSession, sessionToken) &&
            service.voiceSession.phase == VoicePhase.LISTENING) {
            service.updateVoiceState(speechRecognizer, VoicePhase.LISTENING, "正在识别…")
        }
    }
    /**
     * Level updates are accepted only in LISTENING or LOCKED. Copying voiceState changes only the
     * level and leaves the other fields untouched.
     */
    override fun onRmsChanged(rmsdB: Float) {
        if (service.recognizer !== speechRecognizer ||
            !voiceSessionCallbackAllowed(service.voiceSession, sessionToken) ||
            service.voiceSession.phase !in setOf(VoicePhase.LISTENING, VoicePhase.LOCKED)
        ) return
        service.voiceState = service.voiceState.copy(level = voiceRmsLevel(rmsdB))
    }
    override fun onEndOfSpeech() {
        if (service.recognizer !== speechRecognizer) return
        // The token travels inside the action, so this callback does not call
        // voiceSessionCallbackAllowed itself.
        val transition = reduceVoiceSession(service.voiceSession, VoiceSessionAction.EndOfSpeech(sessionToken))
        service.voiceSession = transition.state
        if (service.voiceSession.phase == VoicePhase.PROCESSING) {
            service.updateVoiceState(speechRecognizer, VoicePhase.PROCESSING, "正在处理…")
            // The timeout started here is cancelled by onResults, onError and onSegmentResults
            // when they handle this session.
            service.scheduleVoiceResultTimeout(speechRecognizer, sessionToken)
        }
    }
    override fun onError(error: Int) {
        if (service.recognizer !== speechRecognizer ||
            !voiceSessionCallbackAllowed(service.voiceSession, sessionToken)
        ) return
        // 结果已进入提交流程时忽略较晚到达的错误。
        if (service.voiceFinalizingSessionToken == sessionToken) return
        service.voiceResultTimeoutJob?.cancel()
        val appAudioGranted = service.checkSelfPermission(Manifest.permission.RECORD_AUDIO) ==
            PackageManager.PERMISSION_GRANTED
        val editorStillCurrent = service.editorGeneration == sessionEditorGeneration &&
            service.editorConnection === sessionInputConnection &&
            !service.isPasswordField
        // A fallback restart is considered only if the editor is unchanged, nothing has been
        // transcribed yet, and the user has not asked to stop. This avoids losing or duplicating
        // text that was already heard.
        val canUseForegroundFallback = editorStillCurrent &&
            !receivedTranscript.element &&
            !service.voiceStopRequested
        Log.w(
            "AixKeyVoice",
            "sdk=${Build.VERSION.SDK_INT} recognizer=${backend.element} error=$error " +
                "appAudioGranted=$appAudioGranted inputVisible=${service.isInputViewShown()} " +
                "stopRequested=${service.voiceStopRequested} hasTranscript=${receivedTranscript.element} " +
                "editorCurrent=$editorStillCurrent"
        )
        if (canUseForegroundFallback && shouldRetryVoiceWithSystem(
                backend.element,
                error,
                service.isSystemRecognitionAvailable(),
                service.voiceStopRequested,
                appAudioGranted
            )
        ) {
            // This retries with the system recognizer, keeping the current segmented setting.
            service.listenWithSystemRecognizer(true, segmented)
            return
        }
        // 分段模式下客户端错误时改用非分段模式重试。
        if (canUseForegroundFallback && segmentedRequested && error == SpeechRecognizer.ERROR_CLIENT) {
            // The retry is non-segmented and keeps using the system backend only if that was
            // already the backend.
            service.listenWithSystemRecognizer(backend.element == VoiceRecognizerBackend.SYSTEM, false)
            return
        }
        if (shouldUseForegroundVoiceRecognition(
                error,
                appAudioGranted,
                service.voiceStopRequested,
                receivedTranscript.element,
                editorStillCurrent
            )
        ) {
            // Foreground recognition starts only if the target captured at session start still
            // matches the current one and the start succeeds. Otherwise the code falls through to
            // report the error.
            val target = initialForegroundTarget
            if (target != null && service.foregroundVoiceTarget() == target &&
                service.startForegroundVoiceRecognition(target)) return
        }
        // A no-match error is handled here with its own message and ends the session.
        if (error == SpeechRecognizer.ERROR_NO_MATCH) {
            service.voiceSession = reduceVoiceSession(
                service.voiceSession,
                VoiceSessionAction.Error(sessionToken, "未识别到内容")
            ).state
            service.finishVoiceRecognition(speechRecognizer, VoicePhase.ERROR, "未识别到内容")
            return
        }

        val message = when (error) {
            // Error code 9 is split by the app's own RECORD_AUDIO grant, so the user sees either
            // that the system refused this access or that a permission request is coming.
            SpeechRecognizer.ERROR_INSUFFICIENT_PERMISSIONS ->
                if (appAudioGranted) {
                    "AixKey 已获麦克风授权，但系统拒绝本次语音访问（9），请重试"
                } else {
                    "AixKey 麦克风权限未开启，正在请求授权"
                }
            SpeechRecognizer.ERROR_NO_MATCH -> "没有听清，请重试"
            SpeechRecognizer.ERROR_NETWORK,
            SpeechRecognizer.ERROR_NETWORK_TIMEOUT -> "语音服务网络不可用，请重试"
            else -> "语音识别失败，请重试"
        }
        val transition = reduceVoiceSession(
            service.voiceSession,
            VoiceSessionAction.Error(sessionToken, message)
        )
        service.voiceSession = transition.state
        service.finishVoiceRecognition(speechRecognizer, VoicePhase.ERROR, message)
        // 仅在权限确实未授予时请求授权。
        if (error == SpeechRecognizer.ERROR_INSUFFICIENT_PERMISSIONS &&
            service.isInputViewShown() &&
            service.checkSelfPermission(Manifest.permission.RECORD_AUDIO) !=
            PackageManager.PERMISSION_GRANTED
        ) {
            // The request is opened only after the session has ended, and only while the input
            // view is visible, using a fresh permission check rather than appAudioGranted.
            service.openRecordAudioPermissionRequest()
        }
    }
    override fun onPartialResults(partialResults: Bundle) {
        if (service.recognizer !== speechRecognizer ||
            !voiceSessionCallbackAllowed(service.voiceSession, sessionToken)
        ) return
        val heard = partialResults.getStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION)
            ?.firstOrNull()
            ?.let(::voiceRecognitionText)
            .orEmpty()
        val live = streamingTranscript.partial(heard)
        // Any non-blank text marks the session as having a transcript, which blocks the fallback
        // restarts in onError.
        if (live.isNotBlank()) receivedTranscript.element = true
        val transition = reduceVoiceSession(
            service.voiceSession,
            VoiceSessionAction.PartialPreview(sessionToken, live)
        )
        // If the reducer returns an unchanged state, for example the same preview again, the
        // editor and UI updates are skipped.
        if (transition.state == service.voiceSession) return
        service.voiceSession = transition.state
        service.voiceSession.partialPreview
            .takeIf { it.isNotBlank() }
            ?.let { preview ->
                if (service.voiceTranscriptRevision != null && !service.applyVoiceTranscript(preview)) {
                    service.resetVoicePresentation()
                    service.showVoiceFeedback(VoicePhase.ERROR, "输入内容已变化，已停止语音修订")
                    return
                }
                val prefix = if (service.voiceSession.phase == VoicePhase.LOCKED) "已锁定… " else "正在听… "
                service.updateVoiceState(speechRecognizer, service.voiceSession.phase, prefix + voicePartialPreview(preview))
            }
    }
    override fun onSegmentResults(segmentResults: Bundle) {
        if (service.recognizer !== speechRecognizer ||
            !voiceSessionCallbackAllowed(service.voiceSession, sessionToken)
        ) return
        val delta = segmentResults.getStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION)
            ?.firstOrNull()
            ?.let(::voiceRecognitionText)
            .orEmpty()
        // Empty segments are skipped so that they neither set receivedTranscript nor touch the
        // editor.
        if (delta.isBlank()) return
        receivedTranscript.element = true
        // segment folds this delta into streamingTranscript, and the returned preview is what the
        // editor receives.
        val preview = streamingTranscript.segment(delta)
        if (!service.applyVoiceTranscript(preview)) {
            service.resetVoicePresentation()
            service.showVoiceFeedback(VoicePhase.ERROR, "输入内容已变化，已停止语音修订")
            return
        }
        // Unless a stop was requested, the recognizer keeps listening for the next segment, so the
        // pending timeout is cancelled and the phase returns to LISTENING with a cleared preview.
        if (!service.voiceStopRequested) {
            service.voiceResultTimeoutJob?.cancel()
            service.voiceSession = service.voiceSession.copy(
                phase = VoicePhase.LISTENING,
                partialPreview = ""
            )
            service.updateVoiceState(speechRecognizer, VoicePhase.LISTENING, "正在听… ${voicePartialPreview(preview)}")
        }
    }
    override fun onEndOfSegmentedSession() {
        if (service.recognizer !== speechRecognizer ||
            !voiceSessionCallbackAllowed(service.voiceSession, sessionToken)
        ) return
        // The accumulated completed text is wrapped in a results bundle so that the final commit
        // follows the same path as a normal onResults.
        onResults(Bundle().apply {
            putStringArrayList(
                SpeechRecognizer.RESULTS_RECOGNITION,
                arrayListOf(streamingTranscript.completed)
            )
        })
    }
    /**
     * Raw audio buffers and vendor events are not used.
     */
    override fun onBufferReceived(buffer: ByteArray?) = Unit
    override fun onEvent(eventType: Int, params: Bundle?) = Unit
}
