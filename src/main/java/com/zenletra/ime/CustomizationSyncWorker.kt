/*
 * Runs an account sync as a WorkManager coroutine job: a true result from sync() reports success,
 * and anything else asks WorkManager to retry later.
 */
package com.zenletra.ime

import android.content.Context
import androidx.work.CoroutineWorker
import androidx.work.WorkerParameters

class CustomizationSyncWorker(
    context: Context,
    parameters: WorkerParameters,
) : CoroutineWorker(context, parameters) {
    override suspend fun doWork(): Result =
        if (AccountSync(applicationContext).sync()) Result.success() else Result.retry()
}
