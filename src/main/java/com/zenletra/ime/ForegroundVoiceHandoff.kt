package com.zenletra.ime

import android.os.SystemClock
import kotlinx.coroutines.delay

suspend fun activateForegroundHandoffAfterDelay() {
    delay(120_001)
    // The clock is read after the delay, so the token check uses the wake-up time.
    ForegroundVoiceRecognition.handoff.activeToken(now = SystemClock.elapsedRealtime())
}
