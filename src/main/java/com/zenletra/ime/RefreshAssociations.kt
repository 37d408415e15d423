package com.zenletra.ime

/**
 * A rephrase rewrote the text before the cursor, so follow-on candidates shown for the old text are
 * stale. The candidate path recomputes them in its member of this name, which takes precedence over
 * this extension; before the service holds follow-on candidates there is nothing to recompute.
 */
internal fun AixKeyboardService.refreshAssociations() = Unit
