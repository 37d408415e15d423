/*
 * Immutable snapshot of counters and byte sizes, plus per-String-key decoded value counts,
 * compared by value.
 */
package com.zenletra.ime

internal data class PackedLexiconStatistics(
    val decodedEntries: Long,
    val decodedValues: Long,
    val cachedEntries: Int,
    val estimatedCacheBytes: Long,
    val validatedValues: Long,
    val mappedBytes: Long,
    val decodedValuesBySection: Map<String, Long>
)
