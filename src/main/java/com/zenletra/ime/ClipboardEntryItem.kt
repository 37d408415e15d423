/*
 * Renders one clipboard history entry as a full-width card, with its text drawn by
 * ClipboardEntryTextContent. A click passes that entry's text to onPaste.
 */
package com.zenletra.ime

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

/** Clipboard list item; clicking it pastes the entry. */
internal class ClipboardEntryItem(
    val onPaste: (String) -> Unit,
    val entries: List<String>,
) {
    @Composable
    fun LazyItemScope.invoke(index: Int) {
        // The lambda reads entries[index] at click time. It is remembered on index, onPaste and
        // entries, so a new list or callback rebuilds it. index must lie within entries.
        Surface(
            onClick = remember(index, onPaste, entries) { { onPaste(entries[index]) } },
            modifier = Modifier.fillMaxWidth(),
            shape = RoundedCornerShape(12.dp),
            color = MaterialTheme.colorScheme.surfaceVariant,
        ) {
            ClipboardEntryTextContent(entries, index).invoke()
        }
    }
}
