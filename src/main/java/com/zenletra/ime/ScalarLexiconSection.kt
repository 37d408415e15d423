/*
 * Presents a map of string lists as a read-only map of single strings by reading through to the
 * source on every call. Size, keys and lookups delegate directly. Entries are produced lazily from
 * the source's keys, and each entry's value is resolved again through get.
 */
package com.zenletra.ime

import kotlin.collections.AbstractMap
import kotlin.collections.AbstractSet

/**
 * No copy is made, so any later change to source shows through this view.
 */
internal class ScalarLexiconSection(private val source: Map<String, List<String>>) :
    AbstractMap<String, String>() {
    /**
     * Size, keys and emptiness come from source, so they count keys, not listed values.
     */
    override val size: Int get() = source.size
    override val keys: Set<String> get() = source.keys
    override fun isEmpty(): Boolean = source.isEmpty()

    override fun containsKey(key: String): Boolean = source.containsKey(key)

    // Each key maps to the first of its listed values.
    override operator fun get(key: String): String? = source[key]?.first()

    /**
     * A fresh set is built on each access; its iterator walks source's keys in source order.
     */
    override val entries: Set<Map.Entry<String, String>>
        get() = object : AbstractSet<Map.Entry<String, String>>() {
            override val size: Int get() = source.size

            override fun iterator(): Iterator<Map.Entry<String, String>> {
                // Each iterator() call takes its own key iterator, so separate iterations do not
                // interfere.
                val keys = source.keys.iterator()
                return object : Iterator<Map.Entry<String, String>> {
                    override fun hasNext(): Boolean = keys.hasNext()
                    override fun next(): Map.Entry<String, String> {
                        val entryKey = keys.next()
                        return object : Map.Entry<String, String> {
                            override val key: String = entryKey
                            // The value is looked up on every read; every list must be non-empty,
                            // since an empty list makes first() throw NoSuchElementException.
                            override val value: String get() = requireNotNull(this@ScalarLexiconSection[key])

                            // Matches the Map.Entry contract, so these entries compare equal to an
                            // ordinary map's entry with the same key and value.
                            override fun equals(other: Any?): Boolean =
                                other is Map.Entry<*, *> && key == other.key && value == other.value

                            // Key hash XOR value hash, as Map.Entry requires.
                            override fun hashCode(): Int = key.hashCode() xor value.hashCode()

                            override fun toString(): String = "$key=$value"
                        }
                    }
                }
            }
        }
}
