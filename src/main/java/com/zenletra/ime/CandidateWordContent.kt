/*
 * Draws the word inside a candidate chip on a single line. T9 mode tightens it to 0 dp vertical
 * padding and 17 sp text, against 7 dp and 20 sp otherwise.
 */
package com.zenletra.ime

import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/** Text of a candidate word chip; the first candidate is highlighted. */
internal class CandidateWordContent(
    val t9Mode: Boolean,
    val slot: CandidateRowSlot,
    val text: String,
) {
    @Composable
    operator fun invoke() {
        Text(
            text,
            Modifier.padding(horizontal = 12.dp, vertical = if (t9Mode) 0.dp else 7.dp),
            color = if ((slot as CandidateRowSlot.Word).index == 0) {
                // The cast requires a Word slot and throws ClassCastException for any other slot.
                // Index 0 is drawn in the primary colour.
                MaterialTheme.colorScheme.primary
            } else {
                MaterialTheme.colorScheme.onSurface
            },
            fontSize = if (t9Mode) 17.sp else 20.sp,
            lineHeight = 24.sp,
            maxLines = 1,
        )
    }
}
