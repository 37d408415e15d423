/*
 * Renders DictationPanel on its own in the listening phase. Through test tags it checks that the
 * action, confirm and delete controls report to the callbacks passed in, and that the transcript
 * opens and closes as a sheet. The outer rule of the chain registers the host activity that the
 * compose rule launches.
 */
package com.zenletra.ime

import android.content.ComponentName
import androidx.activity.ComponentActivity
import androidx.compose.foundation.layout.size
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.performClick
import androidx.compose.ui.unit.dp
import androidx.test.core.app.ApplicationProvider
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.rules.TestRule
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class DictationPanelTest {
    private val compose = createComposeRule()

    // The app's manifest has no host activity for compose tests: register one before the rule
    // launches it.
    @get:Rule
    val rules: RuleChain = RuleChain.outerRule(TestRule { base, _ ->
        val context = ApplicationProvider.getApplicationContext<android.content.Context>()
        // This is applied before the compose rule because it is the outer rule of the chain. The
        // statement itself is passed on unchanged.
        shadowOf(context.packageManager).addActivityIfNotPresent(ComponentName(context, ComponentActivity::class.java))
        base
    }).around(compose)

    @Test
    fun listeningPanelStopsEditsAndExpandsTheTranscript() {
        var toggles = 0
        val edits = mutableListOf<VoiceEditorAction>()
        compose.setContent {
            // Positional arguments: a listening state with a padded message and level 0.6, a null,
            // the waveform style, a fixed size, the toggle callback, true, and the edit callback.
            DictationPanel(
                VoiceUiState(phase = VoicePhase.LISTENING, message = " 你好世界 ", level = 0.6f),
                null,
                DictationVisualStyle.WAVEFORM,
                Modifier.size(320.dp, 280.dp),
                { toggles++ },
                true,
                { edits += it },
            )
        }
        val action = compose.onNodeWithTag("voice_panel_action").fetchSemanticsNode()
        // In the listening phase, the main action's click label is the stop label.
        assertEquals("停止听写", action.config[SemanticsActions.OnClick].label)
        // The waveform is merged into its parent's semantics, so it can only be found in the
        // unmerged tree.
        compose.onNodeWithTag("voice_panel_waveform", useUnmergedTree = true).assertExists()
        compose.onNodeWithTag("voice_confirm").performClick()
        // Confirm reaches the toggle callback, not the edit one.
        assertEquals(1, toggles)
        compose.onNodeWithTag("voice_delete").performClick()
        assertEquals(listOf(VoiceEditorAction.DELETE), edits)
        compose.onNodeWithTag("voice_panel_transcript").performClick()
        // Tapping the transcript opens the sheet, and the collapse control removes it from the
        // tree again.
        compose.onNodeWithTag("voice_panel_transcript_sheet").assertIsDisplayed()
        compose.onNodeWithTag("voice_transcript_collapse").performClick()
        compose.onNodeWithTag("voice_panel_transcript_sheet").assertDoesNotExist()
    }
}
