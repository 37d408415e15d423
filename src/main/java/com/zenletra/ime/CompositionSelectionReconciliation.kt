/*
 * Groups a selection action with an optional owned QWERTY range and a staleness flag.
 */
package com.zenletra.ime

internal data class CompositionSelectionReconciliation(
    val action: LocalCompositionSelectionAction,
    val ownedQwertyRange: OwnedQwertyCompositionRange? = null,
    val staleOwnUpdate: Boolean = false,
)
