/*
 * Adapts a key function of index and item into an index-only function.
 */
package com.zenletra.ime

private class IndexedItemKey(
    private val key: (Int, String) -> Any,
    private val items: List<String>
) : (Int) -> Any {
    override fun invoke(i: Int): Any = key(i, items[i])
}
