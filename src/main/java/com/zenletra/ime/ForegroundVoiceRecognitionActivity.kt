package com.zenletra.ime

import android.content.ActivityNotFoundException
import android.content.Intent
import android.os.Bundle
import android.os.SystemClock
import android.speech.RecognizerIntent
import androidx.activity.ComponentActivity
import androidx.activity.result.contract.ActivityResultContracts

/**
 * The foreground half of the voice hand-off: when the keyboard may not record in the background,
 * this activity asks the system's speech activity for the text and hands the outcome to
 * [ForegroundVoiceRecognition.handoff] under the keyboard's token, then closes. The keyboard takes
 * the result when its editor is back in front.
 */
class ForegroundVoiceRecognitionActivity : ComponentActivity() {
    private val recognize = registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { result ->
        val text = result.data
            ?.getStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS)
            ?.firstOrNull()
            ?.let(::voiceRecognitionText)
            .orEmpty()
        complete(
            when {
                result.resultCode == RESULT_OK && text.isNotBlank() -> VoiceRecognitionOutcome.Text(text)
                result.resultCode == RESULT_CANCELED -> VoiceRecognitionOutcome.Cancelled
                else -> VoiceRecognitionOutcome.Failed
            },
        )
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        if (savedInstanceState != null) return
        val request = Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH)
            .putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL, RecognizerIntent.LANGUAGE_MODEL_FREE_FORM)
            .putExtra(RecognizerIntent.EXTRA_LANGUAGE, intent.getStringExtra(EXTRA_LANGUAGE) ?: "zh-CN")
        try {
            recognize.launch(request)
        } catch (_: ActivityNotFoundException) {
            complete(VoiceRecognitionOutcome.Unavailable)
        }
    }

    private fun complete(outcome: VoiceRecognitionOutcome) {
        intent.getStringExtra(EXTRA_TOKEN)?.let { token ->
            ForegroundVoiceRecognition.handoff.complete(token, outcome, SystemClock.elapsedRealtime())
        }
        finish()
    }

    companion object {
        const val EXTRA_TOKEN = "voice_handoff_token"
        const val EXTRA_LANGUAGE = "voice_language"
    }
}
