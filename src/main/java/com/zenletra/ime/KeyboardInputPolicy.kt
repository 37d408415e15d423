/*
 * Derives the keyboard's behavior switches once from the input mode and the Chinese preference.
 * Chinese takes effect only in language modes, and the strategies and toggles follow from that.
 */
package com.zenletra.ime

internal data class KeyboardInputPolicy(
    val inputMode: KeyboardInputMode,
    val preferredChineseMode: Boolean,
) {
    val languageToggleEnabled: Boolean = inputMode in languageInputModes
    val effectiveChineseMode: Boolean = preferredChineseMode && languageToggleEnabled
    /**
     * Effective Chinese composes Chinese in any language mode. TEXT without it composes English,
     * and every other mode types directly.
     */
    val textInputStrategy: KeyboardTextInputStrategy = when {
        effectiveChineseMode -> KeyboardTextInputStrategy.CHINESE_COMPOSITION
        inputMode == KeyboardInputMode.TEXT -> KeyboardTextInputStrategy.ENGLISH_COMPOSITION
        else -> KeyboardTextInputStrategy.DIRECT
    }
    val punctuationStrategy: KeyboardPunctuationStrategy =
        if (effectiveChineseMode && inputMode == KeyboardInputMode.TEXT) {
            KeyboardPunctuationStrategy.CHINESE
        } else {
            KeyboardPunctuationStrategy.ASCII
        }
    val alphabeticLayoutEnabled: Boolean = inputMode in alphabeticInputModes
    val chineseLayoutToggleEnabled: Boolean = effectiveChineseMode
    val spaceKeyEnabled: Boolean = inputMode in languageInputModes
    val usesTextComposition: Boolean
        get() = textInputStrategy != KeyboardTextInputStrategy.DIRECT
    val usesChineseComposition: Boolean
        get() = textInputStrategy == KeyboardTextInputStrategy.CHINESE_COMPOSITION
    val chineseSpaceConfirmsComposition: Boolean
        get() = usesChineseComposition
    val pinyinInferenceEnabled: Boolean
        get() = usesChineseComposition && inputMode == KeyboardInputMode.TEXT
}
