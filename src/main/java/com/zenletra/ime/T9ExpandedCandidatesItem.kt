/*
 * Renders one cell of the expanded T9 candidate grid. It looks up the candidate by index, draws it
 * on a rounded, clickable surface tagged with that index, and reports taps through onCandidate
 * unless the item is pending.
 */
package com.zenletra.ime

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.unit.dp

/**
 * T9 展开候选网格中的单个候选项。
 * 候选处于 pending 状态时点击不触发 onCandidate。
 */
internal class T9ExpandedCandidatesItem(
    private val entries: List<String>,
    private val pending: Boolean,
    private val onCandidate: (String) -> Unit,
    private val textStyle: TextStyle,
) {

    @Composable
    fun invoke(scope: LazyGridItemScope, index: Int) {
        // Index must lie within entries; an out-of-range index throws.
        val candidate = entries[index]
        val modifier = Modifier
            .fillMaxWidth()
            .height(48.dp)
            .testTag("t9_expanded_candidate_$index")
        val colors = MaterialTheme.colorScheme
        val surfaceColor = colors.surface
        val shape = RoundedCornerShape(10.dp)
        // Pending is fixed per item instance, so while it is true every tap is dropped, yet the
        // surface still looks clickable.
        val onClick: () -> Unit = {
            if (!pending) {
                onCandidate(candidate)
            }
        }
        Surface(
            onClick = onClick,
            modifier = modifier,
            shape = shape,
            color = surfaceColor,
        ) {
            // Text drawing is delegated to T9CandidateLabel with the style supplied for the whole
            // grid.
            T9CandidateLabel(text = candidate, candidateTextStyle = textStyle)
        }
    }
}
