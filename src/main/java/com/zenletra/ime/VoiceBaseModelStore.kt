/*
 * Keeps the base speech model in a no-backup directory, exposes its four artifacts as named model
 * files only through verified access, and schedules or cancels its download through WorkManager.
 * Both request and cancel use the same unique work name, so at most one download job exists at a
 * time. A cancel with removal first waits for WorkManager to finish cancelling, then deletes the
 * files while holding the shared download gate.
 */
package com.zenletra.ime

import android.content.Context
import androidx.work.BackoffPolicy
import androidx.work.Constraints
import androidx.work.ExistingWorkPolicy
import androidx.work.NetworkType
import androidx.work.OneTimeWorkRequest
import androidx.work.Operation
import androidx.work.WorkManager
import java.io.File
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext

/** Local storage for the base speech model. */
class VoiceBaseModelStore(
    directory: File,
    artifacts: List<VoiceModelArtifact> = VOICE_BASE_MODEL_ARTIFACTS,
    verificationHash: (File) -> String = File::voiceModelFileSha256,
) : VoiceEnhancementStore(directory, artifacts, verificationHash) {
    companion object {
        /**
         * Every call builds a new store on the same directory, so callers share files on disk, not
         * an instance.
         */
        fun forContext(context: Context): VoiceBaseModelStore =
            VoiceBaseModelStore(File(context.noBackupFilesDir, "voice-base-model"))
    }

    /**
     * Any null result from the verified path compares unequal to true, so this returns false.
     */
    fun isFullyVerified(): Boolean = withVerifiedModels { true } == true

    /**
     * Exposes the four model files only through the verified artifact set.
     */
    fun <T> withVerifiedModels(load: (VoiceBaseModelFiles) -> T): T? =
        withVerifiedArtifactFiles { files ->
            load(VoiceBaseModelFiles(
                encoder = files.getValue("encoder.int8.onnx"),
                decoder = files.getValue("decoder.onnx"),
                joiner = files.getValue("joiner.int8.onnx"),
                tokens = files.getValue("tokens.txt"),
            ))
        }

    /** Clears any unverified bundle before a new download. */
    fun prepareFreshDownload(): Boolean = clearUnverifiedBundle()

    /**
     * The quoted size matches the artifact total of 53,214,744 bytes, rounded to 53.2 MB.
     */
    fun status(): String = if (isInstalled()) {
        "基础语音模型已下载"
    } else {
        "尚未下载基础语音模型（53.2 MB）"
    }
}

fun requestVoiceBaseModelDownload(context: Context): Operation {
    // The job runs only while a network is connected, and each retry waits exponentially longer,
    // starting from 10 seconds.
    val request = OneTimeWorkRequest.Builder(VoiceBaseModelDownloadWorker::class.java)
        .setConstraints(Constraints.Builder().setRequiredNetworkType(NetworkType.CONNECTED).build())
        .setBackoffCriteria(BackoffPolicy.EXPONENTIAL, 10, TimeUnit.SECONDS)
        .build()
    // With KEEP, a request made while the unique job is still pending or running is dropped, so
    // repeated taps do not start parallel downloads.
    return WorkManager.getInstance(context).enqueueUniqueWork(
        VOICE_BASE_MODEL_WORK,
        ExistingWorkPolicy.KEEP,
        request,
    )
}

suspend fun cancelVoiceBaseModelDownload(context: Context, remove: Boolean = false) {
    // The blocking get() waits for the cancel to finish, which is why this runs on the IO
    // dispatcher.
    withContext(Dispatchers.IO) {
        // Drain the unique work state before optionally taking the download mutex.
        WorkManager.getInstance(context).cancelUniqueWork(VOICE_BASE_MODEL_WORK).result.get()
        if (remove) {
            // Holding the shared gate keeps removal from overlapping any other work that takes the
            // same mutex.
            VoiceEnhancementStore.downloadGate.withLock {
                VoiceBaseModelStore.forContext(context).remove()
            }
        }
    }
}

/**
 * Each entry gives a file name, an expected byte size and a SHA-256 digest; withVerifiedModels
 * looks up these exact names.
 */
val VOICE_BASE_MODEL_ARTIFACTS: List<VoiceModelArtifact> = listOf(
    VoiceModelArtifact(
        "encoder.int8.onnx",
        42_980_793L,
        "db6f51551762e40e549166fe041ea3e45464370b595e9ad23f06478ec3794fbb",
        VOICE_BASE_MODEL_URL,
    ),
    VoiceModelArtifact(
        "decoder.onnx",
        6_949_149L,
        "accaed44d49b17333c348f033e9bdd803dd2055e3077f000406b763c960d0a88",
        VOICE_BASE_MODEL_URL,
    ),
    VoiceModelArtifact(
        "joiner.int8.onnx",
        3_228_485L,
        "bdda356d6f9b8c2d7cee9ee0e26075fa537490f7fd06520be408d287073667b9",
        VOICE_BASE_MODEL_URL,
    ),
    VoiceModelArtifact(
        "tokens.txt",
        56_317L,
        "a8e0e4ec53810e433789b54a5c0134a7eaa2ffca595a6334d54c00da858841d3",
        VOICE_BASE_MODEL_URL,
    ),
)

/**
 * The sum is 42,980,793 + 6,949,149 + 3,228,485 + 56,317 = 53,214,744 bytes.
 */
val VOICE_BASE_MODEL_BYTES: Long = VOICE_BASE_MODEL_ARTIFACTS.sumOf(VoiceModelArtifact::bytes)

/** User-facing message shown while the verified base model is missing. */
const val VOICE_BASE_MODEL_REQUIRED_MESSAGE = "离线语音尚未就绪，将在后台自动准备；就绪后请再次点击麦克风，准备期间不会录音"

const val VOICE_BASE_MODEL_URL =
    "https://models.example/downloads/voice/zipformer-bilingual-e2382758-fp16-v1"

const val VOICE_BASE_MODEL_WORK = "voice-base-model-download"
