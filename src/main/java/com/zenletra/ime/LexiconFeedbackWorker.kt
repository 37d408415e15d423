package com.zenletra.ime

import android.content.Context
import androidx.work.CoroutineWorker
import androidx.work.WorkerParameters

/**
 * Runs as lexicon-feedback-first and lexicon-feedback-daily; the repository decides whether an
 * upload is due and maps the server's answer to the work result.
 */
class LexiconFeedbackWorker(
    context: Context,
    parameters: WorkerParameters,
) : CoroutineWorker(context, parameters) {
    override suspend fun doWork(): Result = LexiconFeedbackRepository.get(applicationContext).upload()
}
