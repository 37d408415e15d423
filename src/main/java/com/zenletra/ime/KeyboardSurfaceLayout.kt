package com.zenletra.ime

import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

/** The size the keyboard may take on this screen, in dp, packed as width and height. */
@JvmInline
internal value class KeyboardSurfaceArea(private val packed: Long) {
    constructor(widthDp: Int, heightDp: Int) : this((widthDp.toLong() shl 32) or (heightDp.toLong() and 0xFFFFFFFFL))

    val widthDp: Int get() = (packed shr 32).toInt()

    val heightDp: Int get() = packed.toInt()
}

/** The radius and insets of the keyboard shell around the typing keys. */
internal data class SurfaceShellStyle(
    val containerRadius: Dp,
    val horizontalPadding: Dp,
    val verticalPadding: Dp,
)

internal fun surfaceShellStyleToken(): SurfaceShellStyle =
    SurfaceShellStyle(containerRadius = 16.dp, horizontalPadding = 4.dp, verticalPadding = 4.dp)

/** Keys sit further apart over a picture, and closer in the compact Chinese T9 grid. */
internal fun resolvedKeyboardKeyGap(hasVisualBackdrop: Boolean, compactChineseT9: Boolean): Dp =
    when {
        compactChineseT9 -> 5.dp
        hasVisualBackdrop -> 7.dp
        else -> 6.dp
    }

/**
 * One typing key's height: four rows and their gaps must fit both the height on offer and the
 * keyboard area, and a key is never smaller than 36dp or taller than 52dp.
 */
internal fun keyboardKeyHeightForContainer(maxHeight: Dp, maxKeyboardHeight: Dp): Dp {
    val offered = if (maxHeight == Dp.Infinity) maxKeyboardHeight else minOf(maxHeight, maxKeyboardHeight)
    return ((offered - 6.dp * 3) / 4).coerceIn(36.dp, 52.dp)
}

/** The readings of the pinyin groups, offered only while Chinese letters are being typed. */
internal fun surfaceCandidateGroupLabels(
    pinyinCandidateGroups: List<PinyinCandidateGroup>,
    activeLanguageIsChinese: Boolean,
    numericMode: Boolean,
    symbolMode: Boolean,
): List<String> =
    if (!activeLanguageIsChinese || numericMode || symbolMode) {
        emptyList()
    } else {
        pinyinCandidateGroups.map { it.label }.filter { it.isNotBlank() }.distinct()
    }

/** The toolbar row's height above the compact Chinese T9 keys. */
internal fun t9TopRegionHeight(): Dp = 44.dp

/** Compact T9 keys are flat; otherwise the 3D setting decides. */
internal fun keyboardKeysHaveDepth(threeDKeys: Boolean, compactChineseT9: Boolean): Boolean =
    threeDKeys && !compactChineseT9
