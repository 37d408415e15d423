package com.zenletra.ime

import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.lazy.staggeredgrid.LazyStaggeredGridItemScope
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

@Composable
private fun LazyStaggeredGridItemScope.EmojiItem(
    i: Int,
    items: List<String>,
    onEmoji: (String) -> Unit,
) {
    // Captured once so the click sends exactly the emoji shown.
    val s = items[i]
    TextButton(
        onClick = { onEmoji(s) },
        modifier = Modifier
            .fillMaxWidth()
            .height(48.dp)
            .testTag("emoji_$i"),
        contentPadding = PaddingValues(0.dp),
    ) { Text(s, fontSize = 28.sp) }
}
