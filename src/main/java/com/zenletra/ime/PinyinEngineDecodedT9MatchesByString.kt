/*
 * Refines a wrapped string comparator by falling back to natural string order on ties, so only
 * identical strings still tie.
 */
package com.zenletra.ime

import java.util.Comparator

private class PinyinEngineDecodedT9MatchesByString<T>(
  private val comparator: Comparator<String>,
) : Comparator<String> {
  override fun compare(a: String, b: String): Int {
    val result = comparator.compare(a, b)
    return when (result == 0) {
      true -> compareValues(a, b)
      else -> result
    }
  }
}
