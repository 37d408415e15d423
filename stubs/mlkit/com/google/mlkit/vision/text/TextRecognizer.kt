// Stands in for ML Kit's TextRecognizer (com.google.mlkit.vision.text); only the members the
// program calls. TextRecognition.getClient gives the tesseract-backed one.
package com.google.mlkit.vision.text

import com.google.android.gms.tasks.Task
import com.google.mlkit.vision.common.InputImage
import java.io.Closeable

interface TextRecognizer : Closeable {
    fun process(image: InputImage): Task<Text>
}
