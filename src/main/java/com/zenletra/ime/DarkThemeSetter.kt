/*
 * Suspend callback that copies each received dark-theme flag onto the keyboard service.
 */
package com.zenletra.ime

internal class DarkThemeSetter(
    private val service: AixKeyboardService,
) : suspend (Boolean) -> Unit {
    override suspend operator fun invoke(enabled: Boolean) {
        service.darkTheme = enabled
    }
}
