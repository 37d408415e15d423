/*
 * Suspend callback that stores each received theme backdrop string on the service.
 */
package com.zenletra.ime

internal class ThemeBackdropSetter(
    private val service: AixKeyboardService,
) : suspend (String) -> Unit {
    override suspend operator fun invoke(backdrop: String) {
        service.themeBackdrop = backdrop
    }
}
