/*
 * Holds the DataStore string preference key for the AI customization state.
 */
package com.zenletra.ime

import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.core.stringPreferencesKey

internal object AiCustomizationKeys {
  val state: Preferences.Key<String> = stringPreferencesKey("ai_customization_v1")
}
