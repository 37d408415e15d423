/*
 * Bundles the polish draft field's value and callbacks into a composable that takes only a height,
 * so callers can pass the whole field as one (Dp) -> Unit.
 */
package com.zenletra.ime

import androidx.compose.runtime.Composable
import androidx.compose.ui.text.input.TextFieldValue
import androidx.compose.ui.unit.Dp

internal data class PolishDraftFieldContent(
    val polishDraftValue: TextFieldValue,
    val onPolishDraftSelectionChange: (TextFieldValue) -> Unit,
    val onPolishDraftPaste: () -> Unit,
    val onPolishEditingChange: (Boolean) -> Unit,
    val onGenerateStart: () -> Unit,
) : @Composable (Dp) -> Unit {
    /**
     * The editing callback is only called with false here, through a lambda built on each
     * composition.
     */
    @Composable
    override fun invoke(height: Dp) = PolishDraftField(polishDraftValue, onPolishDraftSelectionChange, onPolishDraftPaste, { onPolishEditingChange(false) }, onGenerateStart, height)
}
