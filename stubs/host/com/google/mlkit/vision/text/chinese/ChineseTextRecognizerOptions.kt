/*
 * Stand-in for ML Kit's Chinese text recognition options (stubs/host/com/google/mlkit): Chinese
 * and Latin script, as Tesseract's chi_sim and eng.
 */
package com.google.mlkit.vision.text.chinese

import com.google.mlkit.vision.text.TextRecognizerOptionsInterface

class ChineseTextRecognizerOptions private constructor() : TextRecognizerOptionsInterface {
    override val tesseractLanguages = "chi_sim+eng"

    class Builder {
        fun build(): ChineseTextRecognizerOptions = ChineseTextRecognizerOptions()
    }
}
