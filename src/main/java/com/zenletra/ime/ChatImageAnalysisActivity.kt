/*
 * Lets the user pick a chat screenshot from the photo picker, reads its text with ML Kit's Chinese
 * text recognizer, and shows the result in an editable field. Each recognized block becomes one
 * line, sorted top to bottom and tagged by which half of the image it sits in. Three Compose state
 * fields, `text`, `status` and `busy`, are shared between the picker callback and the UI.
 * Confirming stores the text, with the calling editor's package and field id, in
 * `ChatImageResult.pending` and finishes. `text` and `status` survive recreation; `busy` does not.
 */
package com.zenletra.ime

import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.PickVisualMediaRequest
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawing
import androidx.compose.foundation.layout.windowInsetsPadding
import androidx.compose.material3.Button
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.lifecycle.lifecycleScope
import com.zenletra.core.PrivacyRedactor
import com.google.mlkit.vision.common.InputImage
import com.google.mlkit.vision.text.TextRecognition
import com.google.mlkit.vision.text.chinese.ChineseTextRecognizerOptions
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class ChatImageAnalysisActivity : ComponentActivity() {
    /**
     * Backed by Compose state so edits and recognition results recompose the field, and saved in
     * onSaveInstanceState.
     */
    private var text by mutableStateOf("")
    private var status by mutableStateOf("从相册选择聊天截图")
    /**
     * True from image choice until the recognition task succeeds or fails, or the image cannot be
     * read. While true, editing and the analyse and reselect buttons are disabled and a progress
     * bar shows.
     */
    private var busy by mutableStateOf(false)
    /**
     * Built on first use, by the picker callback or by close() in onDestroy.
     */
    private val recognizer by lazy {
        TextRecognition.getClient(ChineseTextRecognizerOptions.Builder().build())
    }

    /**
     * Registered as a field initializer because result launchers must be registered before the
     * activity is started. The callback receives null when the user leaves the picker without
     * choosing.
     */
    private val picker: ActivityResultLauncher<PickVisualMediaRequest> = registerForActivityResult(
        ActivityResultContracts.PickVisualMedia()
    ) { uri ->
        if (uri == null) {
            status = "未选择图片，可重新选择"
            return@registerForActivityResult
        }
        busy = true
        // Clears the previous result so stale text is not shown or submitted during the new
        // recognition.
        text = ""
        status = "正在识别聊天文字…"
        lifecycleScope.launch {
            try {
                // Reading and decoding the file is blocking I/O, so it runs off the main thread.
                // An exception here lands in the catch below.
                val image = withContext(Dispatchers.IO) {
                    InputImage.fromFilePath(this@ChatImageAnalysisActivity, uri)
                }
                // The returned Task completes later, and its listeners run after this try block
                // has exited. The catch therefore does not cover failures reported by the task
                // itself.
                val task = recognizer.process(image)
                // Returns early if the activity was destroyed meanwhile. A block without a
                // bounding box sorts as top 0 and counts as left. With width 1080 the split is
                // 540: a block centred at x=300 gets the left tag and one at x=800 the right tag.
                task.addOnSuccessListener { visionText ->
                    if (isDestroyed) return@addOnSuccessListener
                    // Blocks in top-to-bottom order, tagged by which half of the image they sit in
                    text = visionText.textBlocks
                        .sortedBy { it.boundingBox?.top ?: 0 }
                        .joinToString("\n") { block ->
                            val side = if ((block.boundingBox?.centerX() ?: 0) < image.width / 2) "左侧" else "右侧"
                            "[$side] ${block.text}"
                        }
                    busy = false
                    status = if (text.isBlank()) "未识别到文字，请选择清晰的聊天截图"
                        else "请校正识别文字，并确认对方最新消息。分析后返回聊天输入框查看回复。"
                }
                // Resets busy so the user can reselect, unless the activity is already gone.
                task.addOnFailureListener {
                    if (!isDestroyed) {
                        busy = false
                        status = "图片识别失败，请重新选择"
                    }
                }
            } catch (_: Exception) {
                busy = false
                status = "无法读取图片，请重新选择"
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Without saved state, text starts empty and status keeps its initial prompt.
        text = savedInstanceState?.getString("text").orEmpty()
        status = savedInstanceState?.getString("status") ?: status
        setContent {
            MaterialTheme {
                Surface(Modifier.fillMaxSize()) {
                    Column(
                        Modifier
                            .fillMaxSize()
                            .windowInsetsPadding(WindowInsets.safeDrawing)
                            .imePadding()
                            .padding(16.dp),
                        verticalArrangement = Arrangement.spacedBy(12.dp),
                    ) {
                        Text("分析聊天截图", style = MaterialTheme.typography.titleLarge)
                        Text(status, style = MaterialTheme.typography.bodyMedium)
                        if (busy) LinearProgressIndicator(Modifier.fillMaxWidth())
                        OutlinedTextField(
                            value = text,
                            onValueChange = { text = it },
                            enabled = !busy,
                            modifier = Modifier
                                .fillMaxWidth()
                                .weight(1f),
                            label = { Text("识别结果（可手动修改）") }
                        )
                        Row(
                            horizontalArrangement = Arrangement.spacedBy(8.dp),
                            verticalAlignment = Alignment.Top,
                            modifier = Modifier.fillMaxWidth()
                        ) {
                            TextButton(onClick = { finish() }) { Text("取消") }
                            OutlinedButton(onClick = ::selectImage, enabled = !busy) { Text("重新选择") }
                            // Enabled only when idle and the text is not blank. Text that
                            // PrivacyRedactor flags is kept back and only the status changes.
                            // Otherwise the result takes `editor_package` from the intent (empty
                            // if absent), `editor_field` (0 if absent) and the current time.
                            Button(
                                onClick = {
                                    if (PrivacyRedactor.isSensitive(text)) {
                                        status = "检测到敏感信息，请删除后再分析"
                                    } else {
                                        ChatImageResult.pending = ChatImageResult.Result(
                                            text = text,
                                            packageName = intent.getStringExtra("editor_package").orEmpty(),
                                            fieldId = intent.getIntExtra("editor_field", 0),
                                            createdAt = System.currentTimeMillis(),
                                        )
                                        finish()
                                    }
                                },
                                enabled = !busy && text.isNotBlank()
                            ) { Text("校正并分析") }
                        }
                    }
                }
            }
        }
        // Opens the picker only on a fresh start, so a recreated activity keeps its restored text
        // instead of prompting again.
        if (savedInstanceState == null) selectImage()
    }

    private fun selectImage() {
        picker.launch(PickVisualMediaRequest(ActivityResultContracts.PickVisualMedia.ImageOnly))
    }

    override fun onSaveInstanceState(outState: Bundle) {
        outState.putString("text", text)
        // Recognition still running when state is saved cannot be resumed after recreation. An
        // interrupted message is saved instead, and `busy` itself is not saved, so the screen
        // comes back idle.
        outState.putString(
            "status",
            if (busy) "识别已中断，请重新选择图片" else status,
        )
        super.onSaveInstanceState(outState)
    }

    override fun onDestroy() {
        // Releases the recognizer's resources when the activity ends.
        recognizer.close()
        super.onDestroy()
    }
}
