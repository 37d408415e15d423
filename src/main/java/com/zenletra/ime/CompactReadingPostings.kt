/*
 * Exposes an id array as a read-only list that looks each id up in the shared pool when read.
 */
package com.zenletra.ime

import java.util.RandomAccess
import kotlin.collections.AbstractList

fun readingPostingView(pool: Array<String>, ids: IntArray?): List<String> {
    if (ids == null || ids.isEmpty()) return emptyList()
    return object : AbstractList<String>(), RandomAccess {
        override val size: Int get() = ids.size
        override fun get(index: Int): String = pool[ids[index]]
    }
}
