package com.zenletra.ime

import androidx.compose.runtime.MutableState

/**
 * Compares by value, so recreating with identical fields gives an equal instance.
 */
private data class CloseTopSurfaceCallbackC(
    val candidatesEligible: Boolean,
    val presentation: MutableState<KeyboardPresentationState>,
) : () -> Unit {
    override fun invoke() = run { closeTopSurface(candidatesEligible, presentation) }
}
