/*
 * Suspend callback that copies each received haptic-keys flag onto the keyboard service.
 */
package com.zenletra.ime

internal class HapticKeysSetter(
    private val service: AixKeyboardService,
) : suspend (Boolean) -> Unit {
    override suspend operator fun invoke(enabled: Boolean) {
        service.hapticKeys = enabled
    }
}
