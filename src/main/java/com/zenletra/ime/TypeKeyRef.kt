/*
 * Forwards each key string to the service's typeKey method, returning nothing.
 */
package com.zenletra.ime

internal class TypeKeyRef(
    private val receiver: AixKeyboardService,
) : (String) -> Unit {
    override fun invoke(key: String) {
        receiver.typeKey(key)
    }
}
