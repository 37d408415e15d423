package com.zenletra.ime

import androidx.compose.runtime.Composer

/**
 * capture17 is the only nullable Int and is forwarded unchanged, null included. capture12 and
 * capture18 share the type (Any?) -> Any?, so swapping them compiles silently. Captures go in
 * declaration order, then composer and changed.
 */
class KeyboardSurfaceLambda67(
    val capture0: String,
    val capture1: Boolean,
    val capture2: String,
    val capture3: Boolean,
    val capture4: List<*>,
    val capture5: List<*>,
    val capture6: List<*>,
    val capture7: String,
    val capture8: String,
    val capture9: CandidateDisclosure,
    val capture10: Boolean,
    val capture11: Boolean,
    val capture12: (Any?) -> Any?,
    val capture13: (Any?, Any?) -> Any?,
    val capture14: () -> Unit,
    val capture15: () -> Unit,
    val capture16: List<*>,
    val capture17: Int?,
    val capture18: (Any?) -> Any?,
    val capture19: Boolean,
    val capture20: Boolean,
    val capture21: String,
    val capture22: () -> Unit,
    val capture23: Int,
    val capture24: Int,
    val capture25: Int,
    val capture26: Int,
) : Function2<Composer?, Int, Unit> by { composer, changed ->
keyboardSurfaceContent67(
capture0, capture1, capture2, capture3, capture4, capture5, capture6, capture7, capture8, capture9, capture10, capture11, capture12, capture13, capture14, capture15, capture16, capture17, capture18, capture19, capture20, capture21, capture22, capture23, capture24, capture25, capture26, composer, changed
)
}
