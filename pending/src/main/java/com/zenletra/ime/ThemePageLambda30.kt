package com.zenletra.ime

import androidx.compose.runtime.Composable
import androidx.compose.runtime.Composer

/**
 * Holds the captured values of one composable body and, when invoked, hands them with the Composer
 * and changed flags to themePageLambda30.
 */
class ThemePageLambda30(
    private val name: String,
    private val previewName: String,
    private val isSelected: Boolean,
    private val options: List<String>,
    private val selected: String,
    private val onSelect: (String) -> Unit,
    private val onEdit: ((String) -> Unit)?,
    private val onDelete: ((String) -> Unit)?,
    private val content: @Composable () -> Unit,
    private val onChange: (String) -> Unit,
    private val index: Int
) : Function2<Composer, Int, Unit> {
    override fun invoke(composer: Composer, changed: Int): Unit = themePageLambda30(
        name,
        previewName,
        isSelected,
        options,
        selected,
        onSelect,
        onEdit,
        onDelete,
        content,
        onChange,
        index,
        composer,
        changed
    )
}
