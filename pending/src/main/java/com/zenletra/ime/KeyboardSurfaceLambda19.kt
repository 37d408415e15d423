package com.zenletra.ime

import androidx.compose.runtime.Composer
import androidx.compose.ui.Modifier

/**
 * The delegate lambda is created once, at construction, and closes over these constructor values.
 * Every invocation therefore renders with the same captures. capture7 is the only nullable Boolean
 * and is passed through as is, null included. Composer and changed follow the captures.
 */
class KeyboardSurfaceLambda19(
    val capture0: String,
    val capture1: () -> Unit,
    val capture2: Modifier,
    val capture3: Boolean,
    val capture4: Boolean,
    val capture5: Boolean,
    val capture6: Boolean,
    val capture7: Boolean?,
    val capture8: String,
    val capture9: String,
    val capture10: String,
    val capture11: Float,
    val capture12: Boolean,
    val capture13: ImeIcon,
    val capture14: Boolean,
    val capture15: Long,
    val capture16: Boolean,
    val capture17: ImeIcon,
    val capture18: ImeIcon,
    val capture19: Boolean,
    val capture20: Boolean,
    val capture21: () -> Unit,
    val capture22: (Any?) -> Any?,
    val capture23: (Any?) -> Any?,
    val capture24: Int,
    val capture25: Int,
    val capture26: Int,
    val capture27: Int,
) : Function2<Composer?, Int, Unit> by { composer, changed ->
keyboardSurfaceContent19(
capture0, capture1, capture2, capture3, capture4, capture5, capture6, capture7, capture8, capture9, capture10, capture11, capture12, capture13, capture14, capture15, capture16, capture17, capture18, capture19, capture20, capture21, capture22, capture23, capture24, capture25, capture26, capture27, composer, changed
)
}
