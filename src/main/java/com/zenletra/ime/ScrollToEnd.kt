/*
 * Jumps a Compose scroll state to its largest offset, without animation.
 */
package com.zenletra.ime

import androidx.compose.foundation.ScrollState

internal suspend fun scrollToEnd(scroll: ScrollState) {
    // maxValue is read once, so content that grows afterwards isn't followed.
    scroll.scrollTo(scroll.maxValue)
}
