package com.zenletra.ime

import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.performClick
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode

/**
 * The start commands (README): `keyboard` runs the keyboard against an EditText, taps the keys
 * named in -Dkeys (key tags without "key_", space-separated, e.g. "n i h a o space"), prints what
 * the editor then holds and writes a screenshot of the keyboard; `settings` opens SettingsActivity
 * (or, with -Dsection, AiCustomizationActivity at that section) and writes its screenshot.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class Launcher {
    @get:Rule
    val compose = createEmptyComposeRule()

    @Test
    fun keyboard() {
        val host = ImeHost()
        try {
            System.getProperty("keys").orEmpty().split(' ').filter { it.isNotBlank() }.forEach { key ->
                compose.onNodeWithTag("key_$key").performClick()
            }
            println("editor: ${host.edit.text}")
            println("screenshot: ${host.screenshot("keyboard.png").absolutePath}")
        } finally {
            host.close()
        }
    }

    @Test
    fun settings() {
        val section = System.getProperty("section")
        println("screenshot: ${launchSettings(section?.lowercase() ?: "settings", section).absolutePath}")
    }
}
