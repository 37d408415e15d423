/*
 * Runs the real AixKeyboardService inside ImeHost, taps its keys by test tag and checks what
 * reaches the EditText. The tests cover letters with shift and delete, pinyin and T9 candidates,
 * English completions and follow-on words, bracket pairs, emoji, the clipboard, select all,
 * learning from picks, and themes. Candidates arrive asynchronously, so tests wait through
 * awaitCandidates, which polls candidatesPending and visibleCandidates while draining the main
 * looper. Tests that depend on the engine's exact candidates first turn AI off with engineOnly.
 */
package com.zenletra.ime

import android.text.InputType
import androidx.compose.ui.test.ComposeTimeoutException
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import android.content.ClipData
import android.content.ClipboardManager
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import kotlinx.coroutines.runBlocking
import org.junit.After
import android.view.inputmethod.EditorInfo
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class KeyboardServiceTest {
    @get:Rule
    val compose = createEmptyComposeRule()

    /**
     * Kept in a field so tearDown closes the keyboard even after a failed assertion.
     */
    private var host: ImeHost? = null

    @After
    fun tearDown() {
        host?.close()
    }

    /**
     * Taps are performed one after another, in argument order.
     */
    private fun tap(vararg tags: String) = tags.forEach { compose.onNodeWithTag(it).performClick() }

    @Test
    fun lettersShiftDeleteSpaceAndEnterReachTheEditor() {
        // The multi-line input type makes the newline key write a line break into the field.
        val host = ImeHost(InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_FLAG_MULTI_LINE).also { host = it }
        host.service.setChineseMode(false)
        // Shift capitalizes h only once, and x is typed then deleted. The editor then holds "Hi
        // ok", a line break and "a".
        tap("key_shift", "key_h", "key_i", "key_x", "key_delete", "key_space", "key_o", "key_k", "key_newline", "key_a")
        assertEquals("Hi ok\na", host.edit.text.toString())
        // Enter first ends the word being composed, then breaks the line.
        tap("key_enter", "key_enter")
        // Two taps on enter add only a single line break.
        assertEquals("Hi ok\na\n", host.edit.text.toString())
    }

    @Test
    fun pinyinComposesShowsCandidatesAndSpaceCommitsTheFirst() {
        // With AI off, the first candidate comes from the engine alone.
        val host = ImeHost().engineOnly().also { host = it }
        host.service.setChineseMode(true)
        // A pause after "ni": its readings show first, then those of the whole input replace them.
        tap("key_n", "key_i")
        awaitCandidates(host) { it.isNotEmpty() }
        tap("key_h", "key_a", "key_o")
        awaitCandidates(host) { it.isNotEmpty() }
        assertEquals("你好", host.service.visibleCandidates.first())
        compose.onNodeWithTag("candidate_row").assertExists()
        // Space commits the first candidate and ends the composition.
        tap("key_space")
        assertEquals("你好", host.edit.text.toString())
    }

    @Test
    fun englishCompletionsAndChineseBracketPairs() {
        val host = ImeHost().also { host = it }
        host.service.setChineseMode(false)
        tap("key_h", "key_e", "key_l")
        awaitCandidates(host) { "hello" in it }
        compose.onNodeWithText("hello").performClick()
        // Picking a completion commits the word followed by a space.
        assertEquals("hello ", host.edit.text.toString())
        tap("key_g", "key_o", "key_o", "key_d", "key_space")
        assertEquals("hello good ", host.edit.text.toString())
        // A space that ends the word offers its next words (bundled: good → for, and, at).
        awaitCandidates(host) { listOf("for", "and", "at").all(it::contains) }
        host.service.setChineseMode(true)
        tap("key_symbols", "symbol_category_brackets", "symbol_(")
        // In Chinese mode the parenthesis key inserts a full-width pair.
        assertEquals("hello good （）", host.edit.text.toString())
        tap("key_delete")
        // One delete removes both halves of the pair.
        assertEquals("hello good ", host.edit.text.toString())
    }

    @Test
    fun emojiFunctionKeysAndClipboardHistory() {
        val host = ImeHost().also { host = it }
        tap("toolbar_menu", "option_emoji", "emoji_category_2", "emoji_0")
        assertEquals("❤️", host.edit.text.toString())
        // The emoji is two UTF-16 units, yet a single delete leaves the editor empty.
        tap("emoji_close", "key_delete")
        assertEquals("", host.edit.text.toString())
        host.service.getSystemService(ClipboardManager::class.java)!!
            .setPrimaryClip(ClipData.newPlainText("chat", "明天见"))
        tap("toolbar_menu", "option_clipboard", "clipboard_entry_0")
        // The newest clip is shown as entry 0.
        assertEquals("明天见", host.edit.text.toString())
        tap("toolbar_function", "fn_select_all")
        // Select all from the function keyboard spans the whole text, from 0 to its length.
        assertEquals(0, host.edit.selectionStart)
        assertEquals(host.edit.text.length, host.edit.selectionEnd)
    }

    /**
     * Waits up to 60 s for candidates to settle and match. On timeout, the error names the
     * composing text and the candidates shown.
     */
    private fun awaitCandidates(host: ImeHost, ready: (List<String>) -> Boolean) = try {
        compose.waitUntil(60_000) {
            host.idle()
            !host.service.candidatesPending && ready(host.service.visibleCandidates)
        }
    } catch (timeout: ComposeTimeoutException) {
        throw AssertionError("candidates of '${host.service.composing}': ${host.service.visibleCandidates}", timeout)
    }

    /** AI off: no online readings or follow-on words join the engine's own candidates as they arrive. */
    private fun ImeHost.engineOnly() = apply {
        // The setting is written through KeyboardSettings. The service sees it only once its
        // observer runs on the main looper, so the test waits for aiEnabled to turn false.
        runBlocking { KeyboardSettings(service).setAi(false) }
        compose.waitUntil(10_000) { idle(); !service.aiEnabled }
    }

    @Test
    fun t9DigitsGiveSyllablesAndCandidatesThenFollowOnWords() {
        val host = ImeHost().engineOnly().also { host = it }
        host.service.setChineseMode(true)
        // In the T9 layout the digits 6 4 4 2 6 spell n i h a o.
        tap("toolbar_menu", "option_layout", "key_t9:6", "key_t9:4", "key_t9:4", "key_t9:2", "key_t9:6")
        awaitCandidates(host) { "你好" in it.take(3) }
        // The syllables offered for the digits include ni.
        assertEquals(true, "ni" in host.service.composition.t9NextSyllables)
        // Taps the grid cell of 你好, wherever it ranks.
        tap("candidate_grid_cell_${host.service.visibleCandidates.indexOf("你好")}")
        awaitCandidates(host) { it.isNotEmpty() }
        val followOn = host.service.visibleCandidates.first()
        tap("candidate_grid_cell_0")
        // The first follow-on word is committed right after 你好.
        assertEquals("你好$followOn", host.edit.text.toString())
    }

    @Test
    fun choicesTeachTheRankingExceptWhereLearningIsOff() {
        // Each call opens one keyboard, types shi, records the candidates shown before any pick,
        // optionally picks one word three times, and closes. Ranking must persist past the closed
        // host, so later sessions see earlier picks.
        fun session(imeOptions: Int, choose: String?): List<String> {
            val session = ImeHost(imeOptions = imeOptions).engineOnly()
            session.service.setChineseMode(true)
            tap("key_s", "key_h", "key_i")
            awaitCandidates(session) { it.size > 5 }
            val shown = session.service.visibleCandidates
            if (choose != null) repeat(3) { session.service.pickCandidate(choose, 3) }
            session.close()
            return shown
        }
        // The word at position 5 in a fresh session.
        val word = session(EditorInfo.IME_ACTION_NONE, null)[5]
        // The picks are made in a field that forbids personalized learning.
        session(EditorInfo.IME_FLAG_NO_PERSONALIZED_LEARNING, word)
        // The word's rank is unchanged, so those picks taught nothing. This session then picks it
        // with learning on.
        assertEquals(5, session(EditorInfo.IME_ACTION_NONE, word).indexOf(word))
        // After the normal picks, the word ranks above position 5.
        assertTrue(session(EditorInfo.IME_ACTION_NONE, null).indexOf(word) < 5)
    }

    @Test
    fun aThemeChosenInSettingsReachesTheRunningKeyboard() {
        val host = ImeHost().also { host = it }
        // One built-in theme sets three separate service properties. The loop waits until the
        // running keyboard shows all three.
        runBlocking { KeyboardSettings(host.service).applyTheme(builtInThemes().first { it.id == "glass-night" }) }
        compose.waitUntil(60_000) {
            host.idle()
            host.service.colorTheme == "ocean" && host.service.keyStyle == "glass" && host.service.themeBackdrop == "night"
        }
    }
}
