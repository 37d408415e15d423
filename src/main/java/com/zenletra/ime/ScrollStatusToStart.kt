/*
 * Jumps the given scroll state to offset 0 without animating.
 */
package com.zenletra.ime

import androidx.compose.foundation.ScrollState

private suspend fun scrollStatusToStart(statusScroll: ScrollState) {
    statusScroll.scrollTo(0)
}
