// Replaces ML Kit's TextRecognition (com.google.mlkit.vision.text): its Chinese model is not served
// and its native recognizer can't run on the JVM. getClient gives a recognizer that hands the
// image to Debian's tesseract (tesseract-ocr, tesseract-ocr-chi-sim) and returns its blocks with
// their bounding boxes.
package com.google.mlkit.vision.text

import android.graphics.Rect
import com.google.android.gms.tasks.Task
import com.google.mlkit.vision.common.InputImage
import com.google.mlkit.vision.text.chinese.ChineseTextRecognizerOptions
import java.io.File
import java.io.IOException
import java.util.concurrent.Executors

object TextRecognition {
    @JvmStatic
    fun getClient(options: ChineseTextRecognizerOptions): TextRecognizer =
        TesseractTextRecognizer(options.tesseractLanguage)
}

private class TesseractTextRecognizer(private val language: String) : TextRecognizer {
    private val worker = Executors.newSingleThreadExecutor()

    override fun process(image: InputImage): Task<Text> {
        val task = Task<Text>()
        worker.execute { task.complete(runCatching { recognize(image) }) }
        return task
    }

    override fun close() {
        worker.shutdown()
    }

    private fun recognize(image: InputImage): Text {
        val file = File.createTempFile("ocr-", ".img")
        try {
            file.writeBytes(image.bytes)
            // Sauvola binarization: a global threshold turns coloured chat bubbles black together
            // with their text.
            val process = ProcessBuilder(
                "tesseract", file.path, "-", "-l", language, "-c", "thresholding_method=2", "tsv",
            ).redirectError(ProcessBuilder.Redirect.DISCARD).start()
            val tsv = process.inputStream.bufferedReader().readText()
            val exit = process.waitFor()
            if (exit != 0) throw IOException("tesseract exited with $exit")
            return Text(tesseractBlocks(tsv))
        } finally {
            file.delete()
        }
    }
}

/**
 * Groups the words of tesseract's TSV (level, page, block, paragraph, line, word, left, top,
 * width, height, confidence, text) into one block per paragraph, its lines joined by newlines and
 * its box the union of its words' boxes.
 */
internal fun tesseractBlocks(tsv: String): List<Text.TextBlock> =
    tsv.lineSequence()
        .map { it.split('\t') }
        .filter { it.size >= 12 && it[0] == "5" && it[11].isNotBlank() }
        .groupBy { it[2] to it[3] }
        .values
        .map { words ->
            val box = Rect()
            words.forEach { w ->
                val left = w[6].toInt()
                val top = w[7].toInt()
                box.union(left, top, left + w[8].toInt(), top + w[9].toInt())
            }
            val text = words.groupBy { it[4] }.values.joinToString("\n") { line ->
                line.map { it[11].trim() }.reduce { a, b -> if (wide(a.last()) || wide(b.first())) a + b else "$a $b" }
            }
            Text.TextBlock(text, box)
        }

// Chinese characters and full-width punctuation take no space between words.
private fun wide(c: Char) = c.code >= 0x2E80
