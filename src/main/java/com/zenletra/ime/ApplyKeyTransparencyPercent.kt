/*
 * Forwards a key transparency percentage to setKeyTransparencyPercent.
 */
package com.zenletra.ime

internal suspend fun AixKeyboardService.applyKeyTransparencyPercent(percent: Int) = setKeyTransparencyPercent(percent)
