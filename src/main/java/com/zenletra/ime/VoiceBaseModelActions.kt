/*
 * Runs every base voice model action through one shared gate, which starts the work on an IO
 * coroutine scope and publishes its state. Each start or retry builds a preparation from the model
 * store and three callbacks that check, cancel or enqueue the unique WorkManager job.
 */
package com.zenletra.ime

import android.content.Context
import androidx.work.WorkManager
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.flow.StateFlow

object VoiceBaseModelActions {
    /**
     * There is one gate per process, so all callers see the same state. SupervisorJob stops one
     * failed launch from cancelling the scope.
     */
    private val gate = VoiceBaseActionGate(CoroutineScope(SupervisorJob() + Dispatchers.IO))

    val state: StateFlow<VoiceBaseActionState> = gate.state

    private fun preparation(app: Context): VoiceBasePreparation {
        val workManager = WorkManager.getInstance(app)
        return VoiceBasePreparation(
            VoiceBaseModelStore.forContext(app),
            {
                // These callbacks block on get(). The work counts as active while any entry for
                // the unique name is unfinished.
                workManager.getWorkInfosForUniqueWork(VOICE_BASE_MODEL_WORK)
                    .get()
                    .any { !it.state.isFinished }
            },
            { workManager.cancelUniqueWork(VOICE_BASE_MODEL_WORK).result.get() },
            { requestVoiceBaseModelDownload(app).result.get() }
        )
    }

    fun ensureStarted(context: Context): Boolean {
        // The application context keeps an activity from being held by the queued block.
        val app = context.applicationContext
        return gate.launch { preparation(app).ensureStarted() }
    }

    fun cleanRetry(context: Context): Boolean {
        val app = context.applicationContext
        return gate.launch { preparation(app).cleanRetry() }
    }

    fun download(context: Context): Boolean = cleanRetry(context)

    fun cancel(
        context: Context,
        remove: Boolean = false
    ): Boolean {
        val app = context.applicationContext
        return gate.launch {
            cancelVoiceBaseModelDownload(app, remove)
            // The gate receives this message as the block's result, and remove decides which one
            // it is.
            if (remove) "基础模型已删除，下次启动时会重新准备" else "下载已取消，下次启动时会自动准备"
        }
    }
}

fun ensureVoiceBaseModelDownload(context: Context): Boolean {
    return VoiceBaseModelActions.ensureStarted(context)
}
