/*
 * Decides whether the base voice model must be downloaded in the background and returns a
 * user-facing status message. ensureStarted skips work when the store is verified or work is
 * active. Otherwise both methods take the transfer gate, prepare a fresh download, and enqueue
 * work.
 */
package com.zenletra.ime

import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

/**
 * The gate defaults to the mutex shared with VoiceEnhancementStore, so the base and enhancement
 * download preparations never overlap.
 */
internal class VoiceBasePreparation(
    private val store: VoiceBaseModelStore,
    private val hasActiveWork: suspend () -> Boolean,
    private val cancelWork: suspend () -> Unit,
    private val enqueueWork: suspend () -> Unit,
    private val transferGate: Mutex = VoiceEnhancementStore.downloadGate,
) {
    suspend fun ensureStarted(): String {
        if (store.isFullyVerified()) return READY
        if (hasActiveWork()) return PREPARING
        return transferGate.withLock {
            // Re-check under the gate in case work was enqueued while waiting for the lock.
            if (hasActiveWork()) return@withLock PREPARING
            // When the store declines to prepare a download, READY is returned and no work is
            // enqueued.
            if (!store.prepareFreshDownload()) return@withLock READY
            enqueueWork()
            PREPARING
        }
    }

    suspend fun cleanRetry(): String {
        // Unlike ensureStarted, this cancels unconditionally before taking the gate, so running
        // work is replaced.
        cancelWork()
        return transferGate.withLock {
            if (!store.prepareFreshDownload()) {
                return@withLock READY
            }
            enqueueWork()
            PREPARING
        }
    }

    companion object {
        const val PREPARING = "正在后台准备基础语音，下载不会开启录音"
        const val READY = "基础语音已就绪"
    }
}
