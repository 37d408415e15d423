/*
 * Suspend callback that stores each received color theme string on the service.
 */
package com.zenletra.ime

internal class ColorThemeSetter(
    private val service: AixKeyboardService,
) : suspend (String) -> Unit {
    override suspend operator fun invoke(theme: String) {
        service.colorTheme = theme
    }
}
