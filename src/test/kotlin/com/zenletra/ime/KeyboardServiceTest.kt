package com.zenletra.ime

import android.text.InputType
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import android.content.ClipData
import android.content.ClipboardManager
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class KeyboardServiceTest {
    @get:Rule
    val compose = createEmptyComposeRule()

    private var host: ImeHost? = null

    @After
    fun tearDown() {
        host?.close()
    }

    private fun tap(vararg tags: String) = tags.forEach { compose.onNodeWithTag(it).performClick() }

    @Test
    fun lettersShiftDeleteSpaceAndEnterReachTheEditor() {
        val host = ImeHost(InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_FLAG_MULTI_LINE).also { host = it }
        host.service.setChineseMode(false)
        tap("key_shift", "key_h", "key_i", "key_x", "key_delete", "key_space", "key_o", "key_k", "key_newline", "key_a")
        assertEquals("Hi ok\na", host.edit.text.toString())
        // Enter first ends the word being composed, then breaks the line.
        tap("key_enter", "key_enter")
        assertEquals("Hi ok\na\n", host.edit.text.toString())
    }

    @Test
    fun pinyinComposesShowsCandidatesAndSpaceCommitsTheFirst() {
        val host = ImeHost().also { host = it }
        host.service.setChineseMode(true)
        tap("key_n", "key_i", "key_h", "key_a", "key_o")
        compose.waitUntil(5_000) {
            host.idle()
            "你好" in host.service.visibleCandidates.take(3)
        }
        compose.onNodeWithTag("candidate_row").assertExists()
        tap("key_space")
        assertEquals("你好", host.edit.text.toString())
    }

    @Test
    fun englishCompletionsAndChineseBracketPairs() {
        val host = ImeHost().also { host = it }
        host.service.setChineseMode(false)
        tap("key_h", "key_e", "key_l")
        host.idle()
        compose.onNodeWithText("hello").performClick()
        assertEquals("hello ", host.edit.text.toString())
        host.service.setChineseMode(true)
        tap("key_symbols", "symbol_category_brackets", "symbol_(")
        assertEquals("hello （）", host.edit.text.toString())
        tap("key_delete")
        assertEquals("hello ", host.edit.text.toString())
    }

    @Test
    fun emojiFunctionKeysAndClipboardHistory() {
        val host = ImeHost().also { host = it }
        tap("toolbar_menu", "option_emoji", "emoji_0")
        val emoji = host.edit.text.toString()
        assertEquals(1, emoji.codePointCount(0, emoji.length))
        host.service.getSystemService(ClipboardManager::class.java)!!
            .setPrimaryClip(ClipData.newPlainText("chat", "明天见"))
        tap("emoji_close", "toolbar_menu", "option_clipboard", "clipboard_entry_0")
        assertEquals(emoji + "明天见", host.edit.text.toString())
        tap("toolbar_function", "fn_select_all")
        assertEquals(0, host.edit.selectionStart)
        assertEquals(host.edit.text.length, host.edit.selectionEnd)
    }
}
