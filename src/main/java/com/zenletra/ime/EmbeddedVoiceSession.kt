/*
 * Runs one on-device dictation session. A capture task fills a bounded PCM log while this thread
 * feeds the log to a streaming decoder in tenth-of-a-second chunks and reports formatted text
 * through the callbacks. At decoder endpoints it may pass recent audio to an optional corrector,
 * rewind the log to a boundary and re-decode on top of the corrected text. Long sessions are cut
 * into checkpoints: earlier text goes to onCheckpoint and only a short committed tail is kept for
 * formatting. The cancelled and stopped flags on control are polled throughout, and the capture
 * task is always told to stop and briefly awaited on exit.
 */
package com.zenletra.ime

import java.util.concurrent.TimeUnit

/**
 * Collaborators arrive as factories and callbacks, so run creates the decoder, audio source and
 * corrector itself. Numeric limits are sample counts at SAMPLE_RATE: checkpointSamples defaults to
 * 320,000 (20 s) and minimumCorrectionAdvance to 64,000 (4 s).
 */
internal class EmbeddedVoiceSession(
    private val control: EmbeddedVoiceControl,
    private val createDecoder: () -> EmbeddedVoiceDecoder,
    private val createAudio: () -> EmbeddedVoiceAudio,
    private val clockMillis: () -> Long,
    private val idle: () -> Unit,
    private val onReady: () -> Unit,
    private val onLevel: (Float) -> Unit,
    private val onPartial: (String) -> Unit,
    private val createCorrector: (() -> EmbeddedVoiceCorrector)? = null,
    private val onRevision: (String) -> Unit = {},
    private val onProcessing: () -> Unit = {},
    private val onCheckpoint: (committed: String, active: String) -> Unit = { _, _ -> },
    private val pcmCapacity: Int = PCM_CAPACITY,
    private val correctionWindowSamples: Int = CORRECTION_WINDOW_SAMPLES,
    private val checkpointSamples: Int = SAMPLE_RATE * 20,
    private val minimumCorrectionAdvance: Int = SAMPLE_RATE * 4,
    private val verifyModels: () -> Unit = {},
    private val onDecoderReady: () -> Unit = {}
) {
    // Returns null on cancel, an empty string if stopped before any audio was decoded, and
    // otherwise the final text after the committed tail. The flags are checked again after
    // verifyModels, so a cancel or stop during verification takes effect before capture starts.
    fun run(): String? {
        if (control.cancelled.get()) return null
        if (control.stopped.get()) return ""
        // Throws IllegalArgumentException unless the window is positive and fits the log; the
        // defaults, 480,000 of 720,000 samples, pass.
        require(correctionWindowSamples in 1..pcmCapacity)
        verifyModels()
        if (control.cancelled.get()) return null
        if (control.stopped.get()) return ""
        // The log's retention is the correction window; correct later refuses any range that
        // starts before log.start.
        val log = EmbeddedVoicePcmLog(
            capacity = pcmCapacity,
            retention = correctionWindowSamples
        )
        val capture = EmbeddedVoiceCapture(
            control = control,
            createAudio = createAudio,
            log = log,
            clockMillis = clockMillis,
            idle = idle,
            onReady = onReady,
            onLevel = onLevel,
            onProcessing = onProcessing
        )
        // The returned future is awaited in the outer finally.
        val future = EmbeddedVoiceCapture.launch(capture)
        try {
            // use closes the decoder on every exit, including the early returns, which leave run
            // itself because use is inline.
            return createDecoder().use { decoder ->
                onDecoderReady()
                if (control.cancelled.get()) return null
                // Surfaces a capture failure before any decoding.
                log.throwIfFailed()
                // Without a corrector factory this is null, and correct then always returns null.
                val corrector = createCorrector?.let(::EmbeddedVoiceRefiner)
                try {
                    // read is the next sample to decode, correctionBase is where the current
                    // decoder pass began, and correctionStart is where the correction window
                    // begins. nextPartial holds back output during a replay, and pendingCorrection
                    // carries corrected text until it is committed.
                    var transcript = VoiceRecognitionTranscript()
                    var published = ""
                    var correcting = false
                    var committedTail = ""
                    var firstStartsNewWord: Boolean? = true
                    var correctionDisabled = false
                    var correctionAvailable = true
                    var correctionStart = 0L
                    var forcePublish = false
                    var pendingCorrection: String? = null
                    var read = 0L
                    var correctionBase = 0L
                    var nextPartial = 0L
                    var cooldownUntil = 0L
                    var freshSegment = false
                    var refreshFirstStartsNewWord = false

                    // Text after the committed tail, formatted as a continuation of it.
                    fun activeText(text: String): String {
                        val cleaned = text.trim()
                        if (cleaned.isEmpty() || committedTail.isEmpty()) return cleaned
                        val transcript = VoiceRecognitionTranscript()
                        transcript.segment(committedTail)
                        return transcript.partial(cleaned, firstStartsNewWord)
                            .substring(committedTail.length)
                    }

                    // Deduplicates against the last published value unless forced; while
                    // correcting, updates go to onRevision instead of onPartial.
                    fun publish(text: String, force: Boolean = false) {
                        if (control.cancelled.get()) return
                        val value = activeText(text)
                        if (value != published || force) {
                            published = value
                            if (correcting) onRevision(value) else onPartial(value)
                        }
                    }

                    // The committed part is the formatted text of draft followed by verified,
                    // minus verified's own length. If partial yields "a b c" for draft "a b" and
                    // verified "c", onCheckpoint gets "a b " and "c". A blank draft commits
                    // nothing and only force-publishes.
                    fun commit(draft: String, verified: String) {
                        if (draft.isBlank()) {
                            publish(verified, true)
                            return
                        }
                        val transcript = VoiceRecognitionTranscript()
                        transcript.segment(draft)
                        val active = transcript.partial(verified, true)
                        val committed = active.substring(0, active.length - verified.length)
                        onCheckpoint(committed, verified)
                        // Only the last 16 characters are kept, enough for activeText to format
                        // the next text as a continuation.
                        committedTail = committed.takeLast(16)
                        published = verified
                        correcting = false
                        forcePublish = false
                    }

                    // Returns null unless the range from correctionStart to endSample is
                    // non-empty, still held by the log and at most correctionWindowSamples long
                    // (30 s by default). Streaming calls get 1.5 s and the final call gets 20 s.
                    fun correct(
                        endSample: Long,
                        finalize: Boolean = false
                    ): String? {
                        if (
                            corrector == null ||
                            correctionDisabled ||
                            !correctionAvailable ||
                            control.cancelled.get() ||
                            correctionStart < log.start ||
                            endSample <= correctionStart ||
                            endSample - correctionStart > correctionWindowSamples
                        ) return null
                        val samples = try {
                            log.tryFloatSnapshot(correctionStart, endSample)
                        } catch (error: OutOfMemoryError) {
                            correctionDisabled = true
                            corrector.close()
                            return null
                        } ?: return null
                        val timeoutMs = if (finalize) 20_000L else 1_500L
                        return corrector.correct(samples, timeoutMs, finalize)?.trim()
                    }

                    // Each pass decodes one chunk, waits for capture, or breaks once cancelled or
                    // when the log is exhausted.
                    while (true) {
                        if (!control.cancelled.get()) {
                            log.throwIfFailed()
                            val available = log.size
                            if (read < available) {
                                // At most 1,600 samples per chunk: with read 3,200 and 4,000
                                // available, next is 4,000.
                                val next = minOf(read + SAMPLE_RATE / 10, available)
                                val pcm = log.copy(read, next)
                                // Converts 16-bit PCM to floats in [-1, 1).
                                val samples = FloatArray(pcm.size) { pcm[it] / 32768f }
                                decoder.accept(samples)
                                log.consumedThrough(next)
                                drain(decoder)
                                if (control.cancelled.get()) return null
                                val result = decoder.result()
                                // After a restart the first segment is forced to start a new word.
                                val segmentStartsNewWord =
                                    if (freshSegment) true else result.startsNewWord
                                // After a forced checkpoint, the word-start flag for the first
                                // segment is taken from the decoder while nothing is completed
                                // yet.
                                if (
                                    refreshFirstStartsNewWord &&
                                    transcript.completed.isEmpty()
                                ) {
                                    firstStartsNewWord = segmentStartsNewWord
                                }
                                val formatted = transcript.partial(
                                    result.text,
                                    segmentStartsNewWord
                                )
                                // During a replay next stays below nextPartial, so re-decoded
                                // audio neither publishes nor triggers endpoint handling until it
                                // catches up.
                                if (next >= nextPartial) {
                                    val draft = pendingCorrection
                                    if (draft != null) {
                                        // A checkpointed correction is committed once the audio
                                        // after its boundary has been re-decoded, and that text
                                        // becomes the new active part.
                                        commit(draft, formatted.trim())
                                        firstStartsNewWord = true
                                        pendingCorrection = null
                                        refreshFirstStartsNewWord = false
                                    } else {
                                        publish(formatted, forcePublish)
                                    }
                                    forcePublish = false
                                }
                                if (next >= nextPartial && decoder.isEndpoint()) {
                                    // Asks the log for up to the last two seconds (32,000 samples)
                                    // before next, passing correctionBase.
                                    val (silenceStart, tail) = log.recentTail(
                                        next,
                                        SAMPLE_RATE * 2,
                                        correctionBase
                                    )
                                    // A null boundary means no correction or replay at this
                                    // endpoint.
                                    val boundary = embeddedCorrectionBoundary(
                                        tail,
                                        silenceStart,
                                        correctionBase
                                    )
                                    var corrected: String? = null
                                    if (boundary != null && corrector != null) {
                                        // Corrects only while recording continues, and only with
                                        // non-blank text and at least minimumCorrectionAdvance
                                        // since the last base. The decoder must also be within 0.1
                                        // s of capture and the cooldown must be over.
                                        if (
                                            !control.stopped.get() &&
                                            !log.finished &&
                                            result.text.isNotBlank() &&
                                            next - correctionBase >=
                                                minimumCorrectionAdvance &&
                                            log.size - next <= SAMPLE_RATE / 10 &&
                                            clockMillis() >= cooldownUntil
                                        ) {
                                            val correctionStarted = clockMillis()
                                            corrected = correct(boundary).also {
                                                // Back off for at least twice the time the correction took.
                                                val correctionFinished = clockMillis()
                                                // A 3 s correction gives a 6 s cooldown; a 1 s one
                                                // gives the 4 s minimum.
                                                cooldownUntil = correctionFinished +
                                                    maxOf(
                                                        4_000L,
                                                        (correctionFinished - correctionStarted) * 2L
                                                    )
                                            }
                                        }
                                    }
                                    if (control.cancelled.get()) return null
                                    if (corrected != null && boundary != null) {
                                        // If the log cannot pin the boundary for replay, the
                                        // endpoint is handled as if nothing had been corrected.
                                        if (log.pinReplay(boundary)) {
                                            // When the window since correctionStart has reached
                                            // checkpointSamples, the corrected text waits to be
                                            // committed and the window restarts at the boundary.
                                            // Otherwise it seeds the new transcript, and the
                                            // window keeps growing, so the next correction covers
                                            // it again.
                                            val reachedCheckpoint =
                                                boundary - correctionStart >=
                                                    checkpointSamples
                                            val committed = activeText(corrected)
                                            // Restarts the decoder and rewinds read so the audio
                                            // after the boundary is decoded again on top of the
                                            // corrected text.
                                            decoder.restart()
                                            correctionBase = boundary
                                            read = boundary
                                            transcript =
                                                VoiceRecognitionTranscript()
                                            if (reachedCheckpoint) {
                                                correctionStart = boundary
                                                pendingCorrection = committed
                                            } else {
                                                transcript.segment(corrected)
                                            }
                                            correcting = true
                                            forcePublish = true
                                            // correcting and forcePublish send the first caught-up
                                            // output to onRevision even when it is unchanged.
                                            nextPartial = next
                                            freshSegment = true
                                            continue
                                        }
                                    }
                                    // Quiet checkpoint: the window is full, or correction was
                                    // turned off, and the tail is quiet. Everything is committed,
                                    // the decoder restarts at next, and correction is turned back
                                    // on.
                                    if (
                                        next - correctionStart >=
                                            checkpointSamples ||
                                        !correctionAvailable
                                    ) {
                                        if (embeddedTrailingQuiet(tail)) {
                                            commit(activeText(formatted), "")
                                            decoder.restart()
                                            correctionStart = next
                                            correctionAvailable = true
                                            firstStartsNewWord = true
                                            transcript =
                                                VoiceRecognitionTranscript()
                                            correctionBase = next
                                            read = correctionBase
                                            refreshFirstStartsNewWord = false
                                            freshSegment = true
                                            continue
                                        }
                                    }
                                    // Forced checkpoint without a quiet tail. Correction stays off
                                    // until a later quiet endpoint passes the check above, and the
                                    // next segment's word-start flag is taken from the decoder.
                                    if (next - correctionStart >= checkpointSamples) {
                                        commit(activeText(formatted), "")
                                        correctionStart = next
                                        correctionAvailable = false
                                        transcript =
                                            VoiceRecognitionTranscript()
                                        decoder.reset()
                                        freshSegment = false
                                        refreshFirstStartsNewWord = true
                                        read = next
                                        continue
                                    }
                                    // At an ordinary endpoint the segment joins the completed
                                    // transcript and the decoder is reset for the next one.
                                    transcript.segment(
                                        result.text,
                                        segmentStartsNewWord
                                    )
                                    // A silent segment after a restart keeps the forced word start
                                    // for the next one.
                                    if (result.text.isNotBlank()) freshSegment = false
                                    if (transcript.completed.isNotEmpty()) {
                                        refreshFirstStartsNewWord = false
                                    }
                                    decoder.reset()
                                }
                                read = next
                                continue
                            }
                            // With no new audio, blocks until more arrives unless capture has
                            // ended and every sample was read.
                            if (!log.isExhausted(read)) {
                                log.awaitAvailable(read)
                                continue
                            }
                        }
                        break
                    }
                    if (control.cancelled.get()) return null
                    log.throwIfFailed()
                    // Nothing was ever decoded.
                    if (read == 0L) return ""
                    // Flushes only if there is undecoded progress since the last base; 66/100 of a
                    // second is 10,560 zero samples.
                    if (read > correctionBase) {
                        // Flush the decoder with trailing silence so the last words are emitted.
                        decoder.accept(FloatArray(SAMPLE_RATE * 66 / 100))
                        decoder.inputFinished()
                        drain(decoder)
                    }
                    if (control.cancelled.get()) return null
                    val result = decoder.result()
                    // Same word-start rules as in the loop, applied to the decoder's last result.
                    if (
                        refreshFirstStartsNewWord &&
                        transcript.completed.isEmpty()
                    ) {
                        firstStartsNewWord = result.startsNewWord
                    }
                    val finalStartsNewWord = if (freshSegment) {
                        true
                    } else {
                        result.startsNewWord
                    }
                    var text = transcript.partial(result.text, finalStartsNewWord)
                    // The final correction covers everything from correctionStart to the end of
                    // the log, within the window limit, and replaces the decoded text when it
                    // succeeds.
                    val corrected = correct(log.size, finalize = true)
                    if (control.cancelled.get()) return null
                    if (corrected != null) text = corrected
                    // The value returned from use, and so from run, is the text after the
                    // committed tail.
                    activeText(text)
                } finally {
                    // The corrector is closed on every exit from the decoding block.
                    corrector?.close()
                }
            }
        } finally {
            // Setting stopped ends capture on every exit; the wait is capped at 2 seconds, and a
            // timeout or capture exception is swallowed.
            control.stopped.set(true)
            runCatching { future.get(2, TimeUnit.SECONDS) }
        }
    }

    // Runs decode while the decoder has ready input, stopping early on cancel; more than 256 steps
    // in one call throws EmbeddedVoiceFailure.
    private fun drain(decoder: EmbeddedVoiceDecoder) {
        var steps = 0
        while (!control.cancelled.get() && decoder.isReady()) {
            if (++steps > 256) {
                throw EmbeddedVoiceFailure("本地语音处理超时，请重试")
            }
            decoder.decode()
        }
    }

    companion object {
        /**
         * At 16 kHz, PCM_CAPACITY is 45 s of audio and CORRECTION_WINDOW_SAMPLES is 30 s.
         */
        const val SAMPLE_RATE = 16_000
        const val PCM_CAPACITY = 720_000
        const val CORRECTION_WINDOW_SAMPLES = 480_000
    }
}
