package com.zenletra.ime

/**
 * Immutable. Every transition returns a modified copy.
 */
internal data class KeyboardPresentationState(
    val topSurface: KeyboardTopSurface = KeyboardTopSurface.NONE,
    val candidateDisclosure: CandidateDisclosure = CandidateDisclosure.COLLAPSED,
    val continuationCandidates: Boolean = false,
) {
    fun showTopSurface(surface: KeyboardTopSurface): KeyboardPresentationState =
        copy(topSurface = surface)

    /**
     * Closing falls back to candidates only when they are eligible and were not dismissed.
     */
    fun closeTopSurface(candidatesEligible: Boolean): KeyboardPresentationState =
        copy(
            topSurface = availableCandidateSurface(candidatesEligible),
        )

    fun onVoiceStateChanged(
        voiceState: VoiceUiState,
        candidatesEligible: Boolean,
    ): KeyboardPresentationState =
        if (topSurface != KeyboardTopSurface.VOICE || voiceState.visible) this
        else closeTopSurface(candidatesEligible)

    /**
     * New input clears a dismissal, so candidates can reappear collapsed.
     */
    fun onInputTransition(candidatesEligible: Boolean): KeyboardPresentationState =
        copy(
            topSurface = if (candidatesEligible) {
                KeyboardTopSurface.CANDIDATES
            } else {
                KeyboardTopSurface.NONE
            },
            candidateDisclosure = CandidateDisclosure.COLLAPSED,
            continuationCandidates = false,
        )

    fun onAcceptedCommit(
        candidatesEligible: Boolean,
        hasRemainingComposition: Boolean = false,
    ): KeyboardPresentationState =
        copy(
            topSurface = if (candidatesEligible) {
                KeyboardTopSurface.CANDIDATES
            } else {
                KeyboardTopSurface.NONE
            },
            candidateDisclosure = if (
                hasRemainingComposition &&
                candidateDisclosure == CandidateDisclosure.EXPANDED
            ) {
                CandidateDisclosure.EXPANDED
            } else {
                CandidateDisclosure.COLLAPSED
            },
            continuationCandidates = candidatesEligible && !hasRemainingComposition,
        )

    fun toggleCandidateDisclosure(): KeyboardPresentationState =
        when (candidateDisclosure) {
            CandidateDisclosure.COLLAPSED -> copy(
                candidateDisclosure = CandidateDisclosure.EXPANDED,
            )
            CandidateDisclosure.EXPANDED -> copy(
                candidateDisclosure = CandidateDisclosure.COLLAPSED,
            )
            // A dismissed list cannot be toggled. Only an input transition or commit resets it.
            CandidateDisclosure.DISMISSED -> this
        }

    /**
     * Hides only the candidate surface. Voice or other surfaces stay showing.
     */
    fun dismissCandidates(): KeyboardPresentationState =
        copy(
            topSurface = when (topSurface) {
                KeyboardTopSurface.CANDIDATES -> KeyboardTopSurface.NONE
                else -> topSurface
            },
            candidateDisclosure = CandidateDisclosure.DISMISSED,
            continuationCandidates = false,
        )

    private fun availableCandidateSurface(candidatesEligible: Boolean): KeyboardTopSurface =
        if (candidatesEligible && candidateDisclosure != CandidateDisclosure.DISMISSED) {
            KeyboardTopSurface.CANDIDATES
        } else {
            KeyboardTopSurface.NONE
        }
}
