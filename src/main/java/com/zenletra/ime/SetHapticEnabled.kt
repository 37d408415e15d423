/*
 * Suspending service extension that stores the haptic feedback flag through settings.
 */
package com.zenletra.ime

internal suspend fun AixKeyboardService.setHapticEnabled(enabled: Boolean) {
    settings.setHaptic(enabled)
}
