/*
 * Specializes the shared model download worker for the enhancement model by supplying its store,
 * notification id, title and preparation message.
 */
package com.zenletra.ime

import android.content.Context
import androidx.work.WorkerParameters

internal class VoiceEnhancementDownloadWorker(
    context: Context,
    parameters: WorkerParameters,
) : VoiceModelDownloadWorker(context, parameters) {
    override fun modelStore() = VoiceEnhancementStore.forContext(applicationContext)

    override val notificationId = 13402

    override val modelTitle = "语音增强模型"

    override val preparationText = "正在准备下载239.5 MB增强模型"
}
