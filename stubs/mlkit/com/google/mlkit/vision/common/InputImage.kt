// Stands in for ML Kit's InputImage (com.google.mlkit.vision.common); only the members the program
// calls. It keeps the picked file's bytes for the tesseract-backed TextRecognizer in stubs/mlkit.
package com.google.mlkit.vision.common

import android.content.Context
import android.graphics.BitmapFactory
import android.net.Uri
import java.io.IOException

class InputImage private constructor(internal val bytes: ByteArray, val width: Int) {
    companion object {
        /** Reads the image at [uri]; fails with IOException when it can't be read or decoded. */
        @JvmStatic
        @Throws(IOException::class)
        fun fromFilePath(context: Context, uri: Uri): InputImage {
            val bytes = context.contentResolver.openInputStream(uri)?.use { it.readBytes() }
                ?: throw IOException("Cannot open $uri")
            val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
            BitmapFactory.decodeByteArray(bytes, 0, bytes.size, bounds)
            if (bounds.outWidth <= 0) throw IOException("Not an image: $uri")
            return InputImage(bytes, bounds.outWidth)
        }
    }
}
