// Stands in for ML Kit's ChineseTextRecognizerOptions (com.google.mlkit.vision.text.chinese), whose
// model is not served: it names tesseract's simplified Chinese language (Debian's
// tesseract-ocr-chi-sim) for the replacement recognizer in stubs/mlkit.
package com.google.mlkit.vision.text.chinese

class ChineseTextRecognizerOptions private constructor() {
    internal val tesseractLanguage = "chi_sim"

    class Builder {
        fun build() = ChineseTextRecognizerOptions()
    }
}
