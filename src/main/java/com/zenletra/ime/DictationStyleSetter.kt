/*
 * Suspend callback that stores each received dictation visual style on the keyboard service.
 */
package com.zenletra.ime

internal class DictationStyleSetter(
    private val service: AixKeyboardService,
) : suspend (DictationVisualStyle) -> Unit {
    override suspend operator fun invoke(style: DictationVisualStyle) {
        service.dictationStyle = style
    }
}
