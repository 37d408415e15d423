package com.zenletra.ime

import androidx.compose.runtime.Composer
import com.zenletra.core.AiTask
import com.zenletra.core.OpenerCategory

/**
 * Captures of the same type sit side by side, for example capture9 to capture13 are all () ->
 * Unit. Reordering parameters here or in keyboardSurfaceContent127 still compiles but wires the
 * wrong callbacks. Keep both lists in step. Composer and changed always go last.
 */
class KeyboardSurfaceLambda127(
    val capture0: String,
    val capture1: () -> Unit,
    val capture2: String,
    val capture3: Boolean,
    val capture4: (Any?) -> Any?,
    val capture5: String,
    val capture6: () -> Unit,
    val capture7: String,
    val capture8: (Any?) -> Any?,
    val capture9: () -> Unit,
    val capture10: () -> Unit,
    val capture11: () -> Unit,
    val capture12: () -> Unit,
    val capture13: () -> Unit,
    val capture14: Boolean,
    val capture15: String,
    val capture16: AiTask,
    val capture17: (Any?) -> Any?,
    val capture18: List<*>,
    val capture19: String,
    val capture20: (Any?) -> Any?,
    val capture21: () -> Unit,
    val capture22: OpenerCategory,
    val capture23: (Any?) -> Any?,
    val capture24: String,
    val capture25: () -> Unit,
    val capture26: () -> Unit,
    val capture27: List<*>,
    val capture28: (Any?) -> Any?,
    val capture29: Int,
    val capture30: Int,
    val capture31: Int,
    val capture32: Int,
) : Function2<Composer?, Int, Unit> by { composer, changed ->
keyboardSurfaceContent127(
capture0, capture1, capture2, capture3, capture4, capture5, capture6, capture7, capture8, capture9, capture10, capture11, capture12, capture13, capture14, capture15, capture16, capture17, capture18, capture19, capture20, capture21, capture22, capture23, capture24, capture25, capture26, capture27, capture28, capture29, capture30, capture31, capture32, composer, changed
)
}
