/*
 * Adapts a span function of index and item into an index-only function by looking up items[i] on
 * each call.
 */
package com.zenletra.ime

import androidx.compose.foundation.lazy.staggeredgrid.StaggeredGridItemSpan

private class IndexedItemSpan(
    private val span: (Int, String) -> StaggeredGridItemSpan,
    private val items: List<String>
) : (Int) -> StaggeredGridItemSpan {
    override fun invoke(i: Int): StaggeredGridItemSpan = span(i, items[i])
}
