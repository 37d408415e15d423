/*
 * Suspend callback that stores each received key style string on the service.
 */
package com.zenletra.ime

internal class KeyStyleSetter(
    private val service: AixKeyboardService,
) : suspend (String) -> Unit {
    override suspend operator fun invoke(style: String) {
        service.keyStyle = style
    }
}
