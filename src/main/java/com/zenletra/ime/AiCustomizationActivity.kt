/*
 * Shows the AI customization screen inside the keyboard's settings theme, reading dark mode and
 * color theme from keyboard settings. The store's state flow is collected as Compose state and
 * handed to the screen along with the store for edits. An optional intent extra names the section
 * to open first, and back finishes the activity.
 */
package com.zenletra.ime

import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.rememberCoroutineScope

class AiCustomizationActivity : ComponentActivity() {
  override fun onCreate(savedInstanceState: Bundle?) {
    super.onCreate(savedInstanceState)
    val store = AiCustomizationStore(this)
    setContent {
      // Until the store emits, the screen renders a default empty state.
      val state by store.state.collectAsState(initial = AiCustomizationState())
      val scope = rememberCoroutineScope()
      val settings = KeyboardSettings(this)
      val dark by settings.darkThemeEnabled.collectAsState(initial = false)
      val colorThemeId by settings.colorThemeId.collectAsState(initial = "warm")
      // Null settings values fall back to light mode and the "warm" theme.
      AixKeySettingsTheme(dark = dark ?: false, colorTheme = colorThemeId ?: "warm") {
        AiCustomizationScreen(
          state = state,
          store = store,
          scope = scope,
          startSection = intent.getStringExtra(EXTRA_SECTION),
          onBack = ::finish,
        )
      }
    }
  }

  companion object {
    /**
     * Intent extra key; its value is one of the section names below.
     */
    const val EXTRA_SECTION = "ai_customization_section"
    const val SECTION_STYLES = "STYLES"
    const val SECTION_PERSONAS = "PERSONAS"
    const val SECTION_OPENERS = "OPENERS"
    const val SECTION_EDIT = "EDIT"
  }
}
