package com.zenletra.ime

import androidx.compose.runtime.Composer

/**
 * capture1 through capture10 are ten consecutive Booleans. Order alone tells
 * keyboardSurfaceContent90 which flag is which, so keep this list aligned with its parameters.
 * Composer and changed are appended last.
 */
class KeyboardSurfaceLambda90(
    val capture0: Float,
    val capture1: Boolean,
    val capture2: Boolean,
    val capture3: Boolean,
    val capture4: VoiceUiState,
    val capture5: Boolean,
    val capture6: Boolean,
    val capture7: Boolean,
    val capture8: Boolean,
    val capture9: Boolean,
    val capture10: Boolean,
    val capture11: () -> Unit,
    val capture12: () -> Unit,
    val capture13: (Any?) -> Any?,
    val capture14: () -> Unit,
    val capture15: () -> Unit,
    val capture16: () -> Unit,
    val capture17: Int,
    val capture18: Int,
) : Function2<Composer?, Int, Unit> by { composer, changed ->
keyboardSurfaceContent90(
capture0, capture1, capture2, capture3, capture4, capture5, capture6, capture7, capture8, capture9, capture10, capture11, capture12, capture13, capture14, capture15, capture16, capture17, capture18, composer, changed
)
}
