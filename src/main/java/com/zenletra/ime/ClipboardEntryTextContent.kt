/*
 * Shows the entry at index as text with 12 dp padding, and cuts anything past four lines with an
 * ellipsis.
 */
package com.zenletra.ime

import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp

/** Preview text of a clipboard entry, limited to four lines. */
internal class ClipboardEntryTextContent(
    val entries: List<String>,
    val index: Int,
) {
    @Composable
    operator fun invoke() {
        // entries[index] throws IndexOutOfBoundsException when index is outside the list.
        Text(
            entries[index],
            Modifier.padding(12.dp),
            overflow = TextOverflow.Ellipsis,
            maxLines = 4,
        )
    }
}
