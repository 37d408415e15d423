/*
 * Sets up the shared download worker for the base model with no progress reports, its own
 * notification id and texts, and the base model store.
 */
package com.zenletra.ime

import android.content.Context
import androidx.work.WorkerParameters

internal class VoiceBaseModelDownloadWorker(
    context: Context,
    parameters: WorkerParameters
) : VoiceModelDownloadWorker(context, parameters) {
    override val reportsProgress: Boolean = false
    override val notificationId: Int = 13403
    override val modelTitle: String = "基础语音模型"
    override val preparationText: String = "正在后台准备基础语音模型，下载不会开启录音"

    override fun modelStore(): VoiceBaseModelStore = VoiceBaseModelStore.forContext(applicationContext)
}
