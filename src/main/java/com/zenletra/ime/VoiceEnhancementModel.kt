package com.zenletra.ime

import android.content.Context

const val VOICE_ENHANCEMENT_MODEL_URL =
    "https://models.example/downloads/voice/sense-voice-zh-en-ja-ko-yue-int8-v1"

/**
 * The enhancement (offline correction) model: the int8 SenseVoice model and its tokens, 239.5 MB
 * in all. The published files' exact sizes and SHA-256 digests are not known here: the sizes below
 * are the listed ones and the all-zero digests match no file, so verification refuses every
 * download of this set until the real values are filled in.
 */
val VOICE_ENHANCEMENT_ARTIFACTS: List<VoiceModelArtifact> = listOf(
    VoiceModelArtifact(
        "model.int8.onnx",
        239_200_000L,
        "0000000000000000000000000000000000000000000000000000000000000000",
        VOICE_ENHANCEMENT_MODEL_URL,
    ),
    VoiceModelArtifact(
        "tokens.txt",
        316_000L,
        "0000000000000000000000000000000000000000000000000000000000000000",
        VOICE_ENHANCEMENT_MODEL_URL,
    ),
)

/**
 * The corrector over the installed, verified enhancement model. Without one the refiner that asks
 * for it turns correction off for the session.
 */
internal fun createInstalledVoiceCorrector(context: Context): EmbeddedVoiceCorrector =
    VoiceEnhancementStore.forContext(context).withVerifiedFiles { model, tokens ->
        SherpaVoiceCorrector(model.absolutePath, tokens.absolutePath)
    } ?: throw EmbeddedVoiceFailure("语音增强模型尚未就绪")
