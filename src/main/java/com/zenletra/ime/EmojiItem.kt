/*
 * Renders one emoji from a list as a full-width, 48dp-tall text button in a lazy staggered grid.
 * It also holds the emoji panel's category table, where each category's emoji list comes from
 * splitting a space-separated string.
 */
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

/**
 * A tap passes items[i] to onEmoji. The index also forms the test tag, so the first item is tagged
 * emoji_0. An index outside the list throws.
 */
@Composable
internal fun LazyStaggeredGridItemScope.EmojiItem(
    i: Int,
    items: List<String>,
    onEmoji: (String) -> Unit,
) {
    val emoji = items[i]
    // Zero content padding stops the button's default padding from taking space away from the 28sp
    // glyph.
    TextButton(
        onClick = { onEmoji(emoji) },
        modifier = Modifier
            .fillMaxWidth()
            .height(48.dp)
            .testTag("emoji_$i"),
        contentPadding = PaddingValues(0.dp),
    ) { Text(emoji, fontSize = 28.sp) }
}

/** The emoji panel's categories: a tab label and its emoji, in display order. */
internal val emojiCategories: List<Pair<String, List<String>>> = listOf(
    "笑脸" to "😀 😃 😄 😁 😆 😅 😂 🤣 😊 😇 🙂 😉 😌 😍 🥰 😘 😋 😜 🤔 🤗 😎 🥳 😏 😴 😭 😢 😤 😡 😱 😳 🥺 🙄".split(" "),
    "手势" to "👍 👎 👌 ✌️ 🤞 🤟 👏 🙌 👐 🤝 🙏 💪 👋 🤙 👈 👉 👆 👇 ✋ 👊".split(" "),
    "爱心" to "❤️ 🧡 💛 💚 💙 💜 🖤 🤍 💔 💕 💞 💓 💗 💖 💘 💝".split(" "),
    "动物" to "🐶 🐱 🐭 🐹 🐰 🦊 🐻 🐼 🐨 🐯 🦁 🐮 🐷 🐸 🐵 🐔 🐧 🐦 🦄 🐝".split(" "),
    "食物" to "🍎 🍊 🍋 🍉 🍇 🍓 🍑 🍒 🍔 🍟 🍕 🍜 🍣 🍰 🎂 🍩 ☕ 🍵 🍺 🥤".split(" "),
    "符号" to "🎉 🎁 🔥 ✨ ⭐ 🌟 💯 ✅ ❌ ❓ ❗ 💤 🎵 🌈 ☀️ 🌙".split(" "),
)
