package com.zenletra.ime

import androidx.compose.runtime.Composer

/**
 * Each call forwards to keyboardSurfaceContent117. The captures go in declaration order, then
 * composer and changed. The vals never change, so new inputs need a new instance.
 */
class KeyboardSurfaceLambda117(
    val capture0: () -> Unit,
    val capture1: () -> Unit,
    val capture2: Boolean,
    val capture3: () -> Unit,
    val capture4: () -> Unit,
    val capture5: () -> Unit,
    val capture6: () -> Unit,
    val capture7: () -> Unit,
    val capture8: Boolean,
    val capture9: Boolean,
    val capture10: Boolean,
    val capture11: Boolean,
    val capture12: () -> Unit,
    val capture13: Boolean,
    val capture14: (Any?) -> Any?,
    val capture15: Int,
    val capture16: Int,
) : Function2<Composer?, Int, Unit> by { composer, changed ->
keyboardSurfaceContent117(
capture0, capture1, capture2, capture3, capture4, capture5, capture6, capture7, capture8, capture9, capture10, capture11, capture12, capture13, capture14, capture15, capture16, composer, changed
)
}
