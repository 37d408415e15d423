/*
 * Shows the given status message as small, muted label text inside a lazy list. The string is
 * drawn exactly as passed, with no fallback when it is empty.
 */
package com.zenletra.ime

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

/** Status line shown when the candidate row has no entries. */
internal class EmptyStatusItem(
    val emptyStatus: String,
) {
    @Composable
    operator fun LazyItemScope.invoke() {
        Text(
            emptyStatus,
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            style = MaterialTheme.typography.labelSmall,
        )
    }
}
