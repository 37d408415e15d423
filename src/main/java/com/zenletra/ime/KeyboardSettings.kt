/*
 * Stores the keyboard's settings in one preferences DataStore and exposes each one as a Flow that
 * emits again whenever the file changes, mapping absent keys to defaults or null. Each simple
 * setter writes one key in its own edit transaction. Theme changes go through storeAppearance,
 * which writes the whole set of appearance keys in a single edit. Custom themes live as one JSON
 * string. Saving or deleting one rewrites that string inside one edit, and a theme's old image
 * file is removed only when no remaining theme names it.
 */
package com.zenletra.ime

import android.content.Context
import androidx.datastore.core.DataStore
import androidx.datastore.preferences.core.MutablePreferences
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.core.booleanPreferencesKey
import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.core.intPreferencesKey
import androidx.datastore.preferences.core.stringPreferencesKey
import androidx.datastore.preferences.preferencesDataStore
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.map

/*
 * Exposes one preferences DataStore file named "aixkey" through any Context, and the delegate
 * keeps a single shared instance per process.
 */
val Context.aixkeyDataStore: DataStore<Preferences> by preferencesDataStore(name = "aixkey")

/**
 * Uses the Context to reach the shared DataStore and to resolve theme image files, so every
 * instance reads and writes the same file.
 */
class KeyboardSettings(private val context: Context) {
    internal val LEXICON_FEEDBACK = booleanPreferencesKey("lexicon_feedback_enabled")
    internal val AI_ENABLED = booleanPreferencesKey("ai_enabled")
    internal val DARK_THEME = booleanPreferencesKey("dark_theme")
    internal val DICTATION_STYLE = stringPreferencesKey("dictation_visual_style")
    internal val AUTO_UPDATE = booleanPreferencesKey("automatic_updates")
    internal val COLOR_THEME = stringPreferencesKey("color_theme")
    internal val APPEARANCE_ID = stringPreferencesKey("appearance_id")
    internal val KEY_STYLE = stringPreferencesKey("key_style")
    internal val THEME_BACKDROP = stringPreferencesKey("theme_backdrop")
    internal val THEME_IMAGE = stringPreferencesKey("theme_image")
    internal val THEME_MOUNT = stringPreferencesKey("theme_mount")
    internal val KEY_TRANSPARENCY = intPreferencesKey("theme_key_transparency_percent")
    internal val CUSTOM_THEMES = stringPreferencesKey("custom_themes")
    internal val THREE_D_KEYS = booleanPreferencesKey("three_d_keys")
    internal val KEY_HAPTIC = booleanPreferencesKey("key_haptic")

    // Each flow maps every new Preferences snapshot, and keys never written read as null. Lexicon
    // feedback, AI, automatic updates and haptics therefore default to on.
    val lexiconFeedbackEnabled: Flow<Boolean> = context.aixkeyDataStore.data
        .map { it[LEXICON_FEEDBACK] ?: true }

    val aiEnabled: Flow<Boolean> = context.aixkeyDataStore.data
        .map { it[AI_ENABLED] ?: true }

    // Null means no dark or light choice has been stored yet. It can be set by setDarkTheme or by
    // a theme whose preferDark is non-null.
    val darkThemeEnabled: Flow<Boolean?> = context.aixkeyDataStore.data
        .map { it[DARK_THEME] }

    // When nothing is stored, fromId receives null, so the fallback style is decided there.
    val dictationStyle: Flow<DictationVisualStyle> = context.aixkeyDataStore.data
        .map { DictationVisualStyle.fromId(it[DICTATION_STYLE]) }

    val automaticUpdatesEnabled: Flow<Boolean> = context.aixkeyDataStore.data
        .map { it[AUTO_UPDATE] ?: true }

    val colorThemeId: Flow<String?> = context.aixkeyDataStore.data
        .map { it[COLOR_THEME] }

    // Id of the applied theme; COLOR_THEME above holds that theme's palette.
    val appearanceId: Flow<String?> = context.aixkeyDataStore.data
        .map { it[APPEARANCE_ID] }

    val keyStyleId: Flow<String> = context.aixkeyDataStore.data
        .map {
            // A missing value or an unknown stored id falls back to the first entry of KEY_STYLES,
            // so consumers always get a listed style.
            it[KEY_STYLE]
                ?.takeIf { style -> style in ThemeAppearanceStyle.KEY_STYLES }
                ?: ThemeAppearanceStyle.KEY_STYLES.first()
        }

    val themeBackdropId: Flow<String?> = context.aixkeyDataStore.data
        .map { it[THEME_BACKDROP] }

    // Theme-owned image file name.
    val themeImageFile: Flow<String?> = context.aixkeyDataStore.data
        .map { it[THEME_IMAGE] }

    val themeMountId: Flow<String?> = context.aixkeyDataStore.data
        .map { it[THEME_MOUNT] }

    // The stored value is clamped again on read. A null value stays null.
    val keyTransparencyPercent: Flow<Int?> = context.aixkeyDataStore.data
        .map { it[KEY_TRANSPARENCY]?.let(::clampKeyTransparencyPercent) }

    // Raw json, decoded by decodeCustomThemes / encodeCustomThemes.
    val customThemesJson: Flow<String?> = context.aixkeyDataStore.data
        .map { it[CUSTOM_THEMES] }

    // Set by setThreeD, or derived from the key style when a theme is applied.
    val threeDEnabled: Flow<Boolean> = context.aixkeyDataStore.data
        .map { it[THREE_D_KEYS] ?: false }

    val hapticEnabled: Flow<Boolean> = context.aixkeyDataStore.data
        .map { it[KEY_HAPTIC] ?: true }

    // Each setter writes one key in its own edit and returns the committed snapshot.
    suspend fun setLexiconFeedback(on: Boolean): Preferences =
        context.aixkeyDataStore.edit { it[LEXICON_FEEDBACK] = on }

    suspend fun setAi(on: Boolean): Preferences =
        context.aixkeyDataStore.edit { it[AI_ENABLED] = on }

    suspend fun setDarkTheme(on: Boolean): Preferences =
        context.aixkeyDataStore.edit { it[DARK_THEME] = on }

    suspend fun setDictationStyle(style: DictationVisualStyle): Preferences =
        context.aixkeyDataStore.edit { it[DICTATION_STYLE] = style.id }

    suspend fun setAutomaticUpdates(on: Boolean): Preferences =
        context.aixkeyDataStore.edit { it[AUTO_UPDATE] = on }

    suspend fun setColorTheme(value: String): Preferences =
        context.aixkeyDataStore.edit { it[COLOR_THEME] = value }

    // Writes every appearance key in one transaction and leaves the custom theme list untouched.
    suspend fun applyTheme(spec: ThemeSpec): Preferences =
        context.aixkeyDataStore.edit { prefs ->
            storeAppearance(prefs, spec)
        }

    // Returns false for an invalid spec or when the limit of 8 custom themes
    // is already reached. The whole read-modify-write runs inside one
    // DataStore edit transaction, so the limit is checked against the stored list.
    suspend fun saveCustomTheme(spec: ThemeSpec): Boolean {
        // The theme is saved only when it is custom, has a non-blank id, and has a name that
        // validateThemeName accepts by returning null.
        if (!spec.custom || spec.id.isBlank() || validateThemeName(spec.name) != null) {
            return false
        }
        // The value is clamped before storing, so the JSON copy and the active appearance hold the
        // same number.
        val saved = spec.copy(
            keyTransparencyPercent = clampKeyTransparencyPercent(spec.keyTransparencyPercent)
        )
        // These flags are set inside the edit lambda and read only after edit returns.
        var committed = false
        var replacedImage = ""
        context.aixkeyDataStore.edit { prefs ->
            val current = decodeCustomThemes(prefs[CUSTOM_THEMES] ?: "")
            val existing = current.firstOrNull { it.id == saved.id }
            // Replacing an existing id is allowed even at the limit, and only a new id is refused.
            if (existing == null && current.size >= MAX_CUSTOM_THEMES) return@edit

            val updated = if (existing == null) {
                current + saved
            } else {
                // Replaces the matching entry in place, which keeps the list order.
                current.map { if (it.id == saved.id) saved else it }
            }
            prefs[CUSTOM_THEMES] = encodeCustomThemes(updated)
            // Saving also makes this theme the active appearance.
            storeAppearance(prefs, saved)
            // For example, if theme A had x.png and is saved with y.png, x.png is deleted unless
            // another theme still lists it. If A is saved again with x.png, the file is kept
            // because updated still contains it.
            replacedImage = existing?.imageFile.orEmpty()
            // Several themes may share one image; keep it while any still refers to it.
            if (updated.any { it.imageFile == replacedImage }) replacedImage = ""
            committed = true
        }
        // On a rejected save replacedImage stays empty, so nothing is deleted.
        deleteThemeImage(replacedImage)
        return committed
    }

    suspend fun deleteCustomTheme(id: String) {
        var deletedImage = ""
        context.aixkeyDataStore.edit { prefs ->
            val current = decodeCustomThemes(prefs[CUSTOM_THEMES] ?: "")
            // An unknown id leaves the list untouched and deletes no file.
            val deleted = current.firstOrNull { it.id == id } ?: return@edit
            val updated = current.filterNot { it.id == id }
            prefs[CUSTOM_THEMES] = encodeCustomThemes(updated)
            // 删当前正在用的那套主题时, 退回第一套内置主题.
            if (prefs[APPEARANCE_ID] == id) storeAppearance(prefs, builtInThemes().first())
            deletedImage = deleted.imageFile ?: ""
            if (updated.any { it.imageFile == deletedImage }) deletedImage = ""
        }
        // This runs only after edit returns. If the write throws, this line is not reached and the
        // file stays on disk.
        deleteThemeImage(deletedImage)
    }

    /**
     * Deletes a staged theme image, but only if neither the active background
     * nor any saved custom theme refers to it. The check and the deletion run
     * inside the same DataStore edit.
     */
    suspend fun deleteUnreferencedThemeDraftImage(fileName: String) {
        // Blank names return before any transaction is opened.
        if (fileName.isBlank()) return
        context.aixkeyDataStore.edit { prefs ->
            if (prefs[THEME_IMAGE] == fileName) return@edit
            val current = decodeCustomThemes(prefs[CUSTOM_THEMES] ?: "")
            if (current.any { it.imageFile == fileName }) return@edit
            // The delete runs inside the edit, so the reference checks and the deletion happen in
            // the same transaction.
            deleteThemeImage(fileName)
        }
    }

    private suspend fun deleteThemeImage(fileName: String) {
        if (fileName.isBlank()) return
        // Resolves the name through themeImageFile(context, fileName) and deletes it on the IO
        // dispatcher. The Boolean result of delete is ignored.
        withContext(Dispatchers.IO) { themeImageFile(context, fileName).delete() }
    }

    // Called only from inside edit blocks. It mutates the given MutablePreferences and is
    // committed by the enclosing edit.
    private fun storeAppearance(prefs: MutablePreferences, spec: ThemeSpec) {
        prefs[COLOR_THEME] = spec.palette
        prefs[APPEARANCE_ID] = spec.id
        prefs[KEY_STYLE] = spec.keyStyle
        prefs[THEME_BACKDROP] = spec.backdrop
        prefs[THEME_IMAGE] = spec.imageFile
        prefs[THEME_MOUNT] = spec.mount
        prefs[KEY_TRANSPARENCY] = clampKeyTransparencyPercent(spec.keyTransparencyPercent)
        // The 3D setting is derived from the key style. "raised" or "pill" turns it on and any
        // other style turns it off, which overrides an earlier setThreeD.
        prefs[THREE_D_KEYS] = spec.keyStyle == "raised" || spec.keyStyle == "pill"
        // A null preferDark leaves the stored dark-mode choice as it was.
        spec.preferDark?.let { prefs[DARK_THEME] = it }
    }

    // This value holds only until the next call to storeAppearance, which recomputes THREE_D_KEYS.
    suspend fun setThreeD(on: Boolean): Preferences =
        context.aixkeyDataStore.edit { it[THREE_D_KEYS] = on }

    suspend fun setHaptic(on: Boolean): Preferences =
        context.aixkeyDataStore.edit { it[KEY_HAPTIC] = on }
}
