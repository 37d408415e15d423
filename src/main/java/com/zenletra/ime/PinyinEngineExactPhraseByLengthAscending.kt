/*
 * Refines a wrapped string comparator so that tied strings sort shorter first, e.g. a length-2
 * string before a length-3 one.
 */
package com.zenletra.ime

import java.util.Comparator

private class PinyinEngineExactPhraseByLengthAscending<T>(
  private val comparator: Comparator<String>,
) : Comparator<String> {
  override fun compare(a: String, b: String): Int {
    val result = comparator.compare(a, b)
    return when (result == 0) {
      true -> compareValues(a.length, b.length)
      else -> result
    }
  }
}
