package com.zenletra.ime

import androidx.compose.runtime.MutableState

/**
 * Data class, so equal eligibility and state give an equal callback instance.
 */
private data class CloseTopSurfaceCallback(
    val candidatesEligible: Boolean,
    val presentation: MutableState<KeyboardPresentationState>,
) : () -> Unit {
    override fun invoke() = closeTopSurface(candidatesEligible, presentation)
}
