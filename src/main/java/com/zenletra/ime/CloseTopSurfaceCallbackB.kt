package com.zenletra.ime

import androidx.compose.runtime.MutableState

/**
 * Equality covers both fields, so rebuilding with unchanged values yields an equal callback.
 */
private data class CloseTopSurfaceCallbackB(
    val candidatesEligible: Boolean,
    val presentation: MutableState<KeyboardPresentationState>,
) : () -> Unit {
    override fun invoke() = run { closeTopSurface(candidatesEligible, presentation) }
}
