/*
 * Draws the rephrase chip's label as semi-bold, single-line text in the colour meant for the
 * primary container background.
 */
package com.zenletra.ime

import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/** Label shown inside the rephrase chip of the candidate row. */
internal class RephraseLabelContent(
    val t9Mode: Boolean,
    val label: String,
) {
    @Composable
    operator fun invoke() {
        Text(
            label,
            Modifier.padding(horizontal = 12.dp, vertical = if (t9Mode) 0.dp else 7.dp),
            color = MaterialTheme.colorScheme.onPrimaryContainer,
            fontSize = if (t9Mode) 15.sp else 16.sp,
            fontWeight = FontWeight.SemiBold,
            maxLines = 1,
        )
    }
}
