/*
 * Breaks remaining ties with String.compareTo, which orders by UTF-16 char values rather than by
 * locale; items must be Strings.
 */
package com.zenletra.ime

internal class PinyinEngineStaticDictionaryThenByText<T>(private val thenBy: Comparator<T>) : java.util.Comparator<T> {
    override fun compare(a: T, b: T): Int {
        val result: Int = thenBy.compare(a, b)
        return if (0 == result) (a as String).compareTo(b as String) else result

    }
}
