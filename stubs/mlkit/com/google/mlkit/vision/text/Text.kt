// Stands in for ML Kit's recognized Text (com.google.mlkit.vision.text); only the members the
// program calls: the blocks, each with its text and bounding box in image pixels.
package com.google.mlkit.vision.text

import android.graphics.Rect

class Text internal constructor(val textBlocks: List<TextBlock>) {
    class TextBlock internal constructor(val text: String, val boundingBox: Rect?)
}
