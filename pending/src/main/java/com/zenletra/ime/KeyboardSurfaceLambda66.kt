package com.zenletra.ime

import androidx.compose.foundation.lazy.LazyListScope

/**
 * Unlike the sibling classes, this is a LazyListScope builder. It takes the scope instead of a
 * composer, passes it last, and carries no changed value.
 */
class KeyboardSurfaceLambda66(
    val capture0: CandidateDisclosure,
    val capture1: Boolean,
    val capture2: List<*>,
    val capture3: List<*>,
    val capture4: List<*>,
    val capture5: Boolean,
    val capture6: String,
    val capture7: String,
    val capture8: String,
    val capture9: (Any?) -> Any?,
    val capture10: Boolean,
    val capture11: () -> Unit,
    val capture12: Boolean,
    val capture13: (Any?, Any?) -> Any?,
) : Function1<LazyListScope?, Unit> by { scope ->
keyboardSurfaceContent66(
capture0, capture1, capture2, capture3, capture4, capture5, capture6, capture7, capture8, capture9, capture10, capture11, capture12, capture13, scope
)
}
