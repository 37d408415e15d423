/*
 * Suspending service extension that stores the AI enabled flag through settings.
 */
package com.zenletra.ime

internal suspend fun AixKeyboardService.setAiEnabled(enabled: Boolean) {
    settings.setAi(enabled)
}
