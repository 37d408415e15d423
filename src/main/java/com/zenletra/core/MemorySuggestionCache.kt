/*
 * Keeps recent AI suggestions in a mutex-guarded map that evicts least recently used entries and
 * expires them after a monotonic time-to-live.
 */
package com.zenletra.core

import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlin.time.TimeSource

class MemorySuggestionCache(
    private val capacity: Int = 32,
    private val ttlMillis: Long = 3 * 60_000,
) {
    private val clock = TimeSource.Monotonic.markNow()
    private val entries = LinkedHashMap<String, Entry>()
    private val mutex = Mutex()

    init {
        require(capacity > 0 && ttlMillis > 0)
    }

    suspend fun get(key: String): AiSuggestion? = mutex.withLock {
        val entry = entries.remove(key) ?: return@withLock null
        // An expired entry stays removed, so with the default 180000 ms a get three minutes after
        // put returns null.
        if (clock.elapsedNow().inWholeMilliseconds - entry.createdAt >= ttlMillis) {
            return@withLock null
        }
        // Reinserting moves the key to the end, marking it most recently used.
        entries[key] = entry
        entry.value.copy(cached = true)
    }

    suspend fun put(key: String, value: AiSuggestion) = mutex.withLock {
        entries.remove(key)
        entries[key] = Entry(value, clock.elapsedNow().inWholeMilliseconds)
        // The first key is the least recently used.
        if (entries.size > capacity) entries.remove(entries.keys.first())
    }

    private data class Entry(val value: AiSuggestion, val createdAt: Long)
}
