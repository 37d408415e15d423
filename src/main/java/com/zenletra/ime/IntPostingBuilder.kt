package com.zenletra.ime

/**
 * Growable list of posting ids; build returns them in insertion order, trimmed to size.
 */
internal class IntPostingBuilder(initialCapacity: Int = 4) {
    private var values = IntArray(initialCapacity)
    private var size = 0

    fun add(value: Int) {
        if (size == values.size) values = values.copyOf(maxOf(4, size * 2))
        values[size++] = value
    }

    fun build(): IntArray = values.copyOf(size)
}
