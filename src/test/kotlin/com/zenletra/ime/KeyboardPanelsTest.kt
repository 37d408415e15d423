/*
 * Renders single keyboard panels in isolation and records what each reports through its callbacks.
 * The panels covered are an emoji tap, a clipboard entry, the haptic option tile and the function
 * keyboard's dispatches. An order-0 rule registers the host activity with the package manager, so
 * the launch done by the order-1 compose rule can resolve.
 */
package com.zenletra.ime

import android.content.ComponentName
import android.content.Context
import android.view.KeyEvent
import androidx.activity.ComponentActivity
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.test.core.app.ApplicationProvider
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.performClick
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.rules.ExternalResource
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class KeyboardPanelsTest {
    /** The app's manifest does not declare the host activity createComposeRule launches. */
    @get:Rule(order = 0)
    val hostActivity = object : ExternalResource() {
        // Runs before each test, ahead of the compose rule because of its lower order.
        // addActivityIfNotPresent adds nothing when the activity is already registered.
        override fun before() {
            val context = ApplicationProvider.getApplicationContext<Context>()
            shadowOf(context.packageManager).addActivityIfNotPresent(ComponentName(context, ComponentActivity::class.java))
        }
    }

    @get:Rule(order = 1)
    val compose = createComposeRule()

    @Test
    fun emojiTapSendsThatEmoji() {
        val sent = mutableListOf<String>()
        compose.setContent { EmojiPanel({ sent += it }, {}) }
        compose.onNodeWithTag("emoji_category_1").performClick()
        compose.onNodeWithTag("emoji_2").performClick()
        // The tag indices match emojiCategories: category 1 and the third emoji in it.
        assertEquals(listOf(emojiCategories[1].second[2]), sent)
    }

    @Test
    fun clipboardEntryTapPastesItsText() {
        val pasted = mutableListOf<String>()
        compose.setContent { ClipboardPanel(listOf("第一条", "second entry"), {}, { pasted += it }) }
        compose.onNodeWithTag("clipboard_entry_1").performClick()
        // Entry tags are zero-based, so entry 1 is the second text.
        assertEquals(listOf("second entry"), pasted)
    }

    @Test
    fun hapticTileTurnsHapticsOff() {
        val changes = mutableListOf<Boolean>()
        compose.setContent {
            OptionsPage(
                {}, {}, false, {}, {}, {}, {}, {}, false, true, true, true, {}, true, { changes += it },
            )
        }
        compose.onNodeWithTag("option_haptic").performClick()
        // A single tap on the tile is expected to report exactly one change, to false.
        assertEquals(listOf(false), changes)
    }

    @Test
    fun functionKeysResolveWithArmedModifiers() {
        val actions = mutableListOf<FunctionDispatch>()
        compose.setContent { FunctionKeyboard { actions += it } }
        // Select all dispatches the editor action with no key event attached.
        compose.onNodeWithTag("fn_select_all").performClick()
        // One-shot Shift extends the next move, then releases.
        compose.onNodeWithTag("fn_shift").performClick()
        // Shift marks only the next move as extending; the right move after it is plain.
        compose.onNodeWithTag("fn_left").performClick()
        compose.onNodeWithTag("fn_right").performClick()
        // Ctrl+C on the letter page copies, carrying the key event as fallback.
        compose.onNodeWithTag("fn_ctrl").performClick()
        // Ctrl stays armed across the switch to the letter page. C then resolves to copy, with a
        // Ctrl+C key event as the fallback.
        compose.onNodeWithTag("fn_page").performClick()
        compose.onNodeWithTag("fn_letter_c").performClick()
        assertEquals(
            listOf(
                FunctionDispatch.EditorAction(android.R.id.selectAll),
                FunctionDispatch.Move(FunctionKeyId.LEFT, true),
                FunctionDispatch.Move(FunctionKeyId.RIGHT, false),
                FunctionDispatch.EditorAction(android.R.id.copy, FunctionDispatch.KeyEvent(KeyEvent.KEYCODE_C, KeyEvent.META_CTRL_ON)),
            ),
            actions,
        )
    }
}
