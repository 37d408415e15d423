/*
 * Shows an emoji picker: a row of category tabs beside a close button, and below it a staggered
 * grid of the selected category's emoji that fills the remaining height. The selected category
 * index is the only local state. Tapping a tab changes the index, which recomposes both the tab
 * colors and the grid. Each grid cell goes to EmojiItem with its index, the whole item list and
 * onEmoji. The close button calls onClose directly.
 */
package com.zenletra.ime

import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.lazy.staggeredgrid.LazyVerticalStaggeredGrid
import androidx.compose.foundation.lazy.staggeredgrid.StaggeredGridCells
import androidx.compose.foundation.rememberScrollState
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp

/** Emoji panel: category tabs and a close button over a grid; a tapped emoji goes to onEmoji. */
@Composable
internal fun EmojiPanel(onEmoji: (String) -> Unit, onClose: () -> Unit) {
    // The index is remembered across recompositions but not saved, so it returns to the first
    // category when the panel leaves composition. Index 0 requires emojiCategories to be
    // non-empty.
    var category by remember { mutableIntStateOf(0) }
    // Derived from the index on every recomposition, so switching tabs swaps the grid's data
    // without extra state.
    val items = emojiCategories[category].second
    val scheme = MaterialTheme.colorScheme
    Column(Modifier.fillMaxSize()) {
        Row(Modifier.fillMaxWidth().height(40.dp), verticalAlignment = Alignment.CenterVertically) {
            // weight(1f) gives the tabs all the width the close button leaves. horizontalScroll
            // lets extra tabs scroll instead of being squeezed.
            Row(Modifier.weight(1f).horizontalScroll(rememberScrollState())) {
                emojiCategories.forEachIndexed { i, (label, _) ->
                    TextButton(onClick = { category = i }, modifier = Modifier.testTag("emoji_category_$i")) {
                        // The selected tab is marked only by color: primary for the current index,
                        // onSurfaceVariant for the rest.
                        Text(label, color = if (i == category) scheme.primary else scheme.onSurfaceVariant)
                    }
                }
            }
            // Kept outside the scrolling row, so the close button stays in view however far the
            // tabs scroll.
            IconButton(
                onClick = onClose,
                modifier = Modifier.semantics { contentDescription = "关闭" }.testTag("emoji_close"),
            ) { ImeIconView(ImeIcon.Close, tint = scheme.onSurface) }
        }
        // Adaptive(44.dp) fits as many columns of at least 44dp as the width allows; a 360dp width
        // gives 8 columns (360 / 44 = 8.18, floored).
        LazyVerticalStaggeredGrid(
            columns = StaggeredGridCells.Adaptive(44.dp),
            modifier = Modifier.fillMaxWidth().weight(1f),
        ) {
            // Keys combine category and position, so item 3 of category 1 is "1:3". Items at the
            // same position in different categories never share a key.
            items(items.size, key = { "$category:$it" }) { i -> EmojiItem(i, items, onEmoji) }
        }
    }
}
