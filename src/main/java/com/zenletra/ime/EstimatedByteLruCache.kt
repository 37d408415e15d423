/*
 * Caches values within a byte budget estimated per entry by the caller, evicting least recently
 * used entries on each write, and estimates sizes for string-pair keys with string-list values.
 */
package com.zenletra.ime

internal fun estimateCompositionBytes(
    key: Pair<String, String>,
    values: List<String>
): Long {
    // Key ("ab","c") with value "xy" gives 6+192 for the key plus 4+48 for the value, 250 in
    // total.
    var total = (key.first.length + key.second.length) * 2L + 192L
    values.forEach { value -> total += value.length * 2L + 48L }
    return total
}

/**
 * Access-ordered LRU bounded by estimated retained object bytes.
 */
internal class EstimatedByteLruCache<K, V>(
    private val maxEstimatedBytes: Long,
    private val estimate: (K, V) -> Long
) {
    /**
     * Access order moves an entry to the tail on get, so iteration starts at the least recently
     * used.
     */
    private val entries = LinkedHashMap<K, Entry<V>>(16, 0.75f, true)

    var estimatedBytes = 0L
        private set

    init {
        require(maxEstimatedBytes >= 0L)
    }

    val size: Int
        get() = entries.size

    fun get(key: K): V? = entries[key]?.value

    fun set(key: K, value: V) {
        entries.remove(key)?.let { old -> estimatedBytes -= old.estimatedBytes }
        val entryBytes = estimate(key, value).coerceAtLeast(0L)
        // An entry bigger than the whole budget is not stored, and any previous value for the key
        // stays removed.
        if (entryBytes > maxEstimatedBytes) return
        while (entries.isNotEmpty() && estimatedBytes > maxEstimatedBytes - entryBytes) {
            val iterator = entries.entries.iterator()
            val oldest = iterator.next()
            estimatedBytes -= oldest.value.estimatedBytes
            iterator.remove()
        }
        entries[key] = Entry(value, entryBytes)
        estimatedBytes += entryBytes
    }

    fun clear() {
        entries.clear()
        estimatedBytes = 0L
    }

    private data class Entry<V>(
        val value: V,
        val estimatedBytes: Long
    )
}
