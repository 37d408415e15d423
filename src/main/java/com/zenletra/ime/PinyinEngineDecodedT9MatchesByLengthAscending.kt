/*
 * Refines a wrapped string comparator: on its ties, the shorter string sorts first, e.g. length 2
 * before length 5.
 */
package com.zenletra.ime

import java.util.Comparator

private class PinyinEngineDecodedT9MatchesByLengthAscending<T>(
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
