package com.zenletra.ime

import android.content.Context
import java.io.File

/** Local storage for the base speech model. */
class VoiceBaseModelStore(
    directory: File,
    artifacts: List<VoiceModelArtifact> = VOICE_BASE_MODEL_ARTIFACTS,
    verificationHash: (File) -> String = File::voiceModelFileSha256,
) : VoiceEnhancementStore(directory, artifacts, verificationHash) {
    companion object {
        /**
         * noBackupFilesDir keeps the large model out of automatic Android backups.
         */
        fun forContext(context: Context): VoiceBaseModelStore =
            VoiceBaseModelStore(File(context.noBackupFilesDir, "voice-base-model"))
    }

    /**
     * withVerifiedModels yields null when verification fails, so comparing to true maps that to
     * false.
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
     * 53.2 MB is the artifact total: 42,980,793 + 6,949,149 + 3,228,485 + 56,317 = 53,214,744
     * bytes.
     */
    fun status(): String = if (isInstalled()) {
        "基础语音模型已下载"
    } else {
        "尚未下载基础语音模型（53.2 MB）"
    }
}
