package com.zenletra.ime

private class IndexedItemType(
    private val items: List<String>
) : (Int) -> Any? {
    // Every item shares the same (null) content type.
    override fun invoke(i: Int): Any? {
        // Read only for its bounds check, so a bad index still throws.
        items[i]
        return null
    }
}
