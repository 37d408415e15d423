package com.zenletra.ime

/**
 * A rephrase rewrote the text before the cursor, so the follow-on words are asked for again: with
 * no composition, the candidate refresh gives the associations of the new text.
 */
internal fun AixKeyboardService.refreshAssociations() = refreshCandidates()
