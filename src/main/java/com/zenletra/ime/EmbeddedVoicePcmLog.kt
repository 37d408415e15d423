/*
 * Ring buffer of 16-bit PCM addressed by absolute sample positions, with all state guarded by one
 * monitor. A writer appends while readers copy or snapshot ranges and wait for more data. The
 * range from beginning to ending is the retained window, and consumed marks how far readers have
 * processed. Append fails instead of overwriting when the window would exceed capacity. finish
 * marks the end and stores a failure that throwIfFailed rethrows to readers.
 */
package com.zenletra.ime

internal class EmbeddedVoicePcmLog(
    val capacity: Int,
    private val retention: Int = capacity,
    initialPosition: Long = 0L
) {
    private val pcm = ShortArray(capacity)
    private val monitor = Object()
    private var beginning = initialPosition
    private var ending = initialPosition
    private var consumed = initialPosition
    private var ended = false
    private var failure: Throwable? = null

    init {
        require(capacity > 0)
        require(retention in 0..capacity)
        require(initialPosition >= 0)
    }

    val size: Long get() = synchronized(monitor) { ending }
    val start: Long get() = synchronized(monitor) { beginning }
    val retainedSize: Int get() = synchronized(monitor) { (ending - beginning).toInt() }
    val finished: Boolean get() = synchronized(monitor) { ended }
    fun isExhausted(cursor: Long): Boolean = synchronized(monitor) { ended && cursor >= ending }

    fun consumedThrough(cursor: Long) =
        synchronized(monitor) {
            require(cursor <= ending)
            consumed = maxOf(consumed, cursor)
            evictHistory()
        }

    private fun evictHistory() {
        // Drops history up to consumed but keeps at least retention samples: with retention 200,
        // consumed 800 and ending 900, beginning becomes min(800, 700) = 700.
        beginning = maxOf(beginning, minOf(consumed, ending - retention))
    }

    @Throws(EmbeddedVoiceFailure::class)
    fun append(samples: ShortArray, count: Int): Int =
        synchronized(monitor) {
            check(!ended)
            require(count in 0..samples.size)
            evictHistory()
            // For example, with capacity 32000 and 31000 samples retained, appending 1600 throws.
            if (ending - beginning + count > capacity) {
                throw EmbeddedVoiceFailure("设备语音处理跟不上录音，已停止以避免遗漏，请分段重试")
            }
            for (offset in 0 until count) {
                // Slots come from absolute position modulo capacity, so positions keep growing and
                // never reset.
                pcm[((ending + offset) % capacity).toInt()] = samples[offset]
            }
            ending = Math.addExact(ending, count.toLong())
            evictHistory()
            monitor.notifyAll()
            count
        }

    fun copy(start: Long, end: Long): ShortArray = synchronized(monitor) {
        require(start >= beginning && start <= end && end <= ending && end - start <= capacity)
        val count = (end - start).toInt()
        ShortArray(count) { offset -> pcm[((start + offset) % capacity).toInt()] }
    }

    fun floatSnapshot(start: Long, end: Long): FloatArray = requireNotNull(tryFloatSnapshot(start, end))

    fun tryFloatSnapshot(start: Long, end: Long): FloatArray? = synchronized(monitor) {
        // Same bounds as copy, but out-of-window ranges give null instead of throwing.
        if (start < beginning || start > end || end > ending || end - start > capacity) return null
        val count = (end - start).toInt()
        FloatArray(count) { offset -> pcm[((start + offset) % capacity).toInt()] / 32768f }
    }

    fun recentTail(
        end: Long,
        maximumSamples: Int,
        minimumStart: Long
    ): Pair<Long, ShortArray> = synchronized(monitor) {
        // Start is clamped to the retained window and minimumStart; copy still throws if end lies
        // past ending.
        val start = maxOf(beginning, minimumStart, end - maximumSamples)
        start to copy(start, end)
    }

    /**
     * Unlike consumedThrough, this can move consumed backwards, so later eviction keeps samples
     * from start onward; it returns false when start is outside the window.
     */
    fun pinReplay(start: Long): Boolean = synchronized(monitor) {
        if (start < beginning || start > ending) return false
        consumed = start
        return true
    }

    @Throws(InterruptedException::class)
    fun awaitAvailable(cursor: Long) =
        synchronized(monitor) {
            // A single wait of at most 20 ms that may end early, so callers must loop and recheck
            // their cursor.
            if (cursor >= ending && !ended) monitor.wait(20)
        }

    fun finish(error: Throwable? = null) =
        synchronized(monitor) {
            // A later call replaces any stored failure, including with null.
            failure = error
            ended = true
            monitor.notifyAll()
        }

    fun throwIfFailed(): Nothing? =
        synchronized(monitor) {
            // Returns null when no failure was recorded.
            failure?.let { throw it }
        }
}
