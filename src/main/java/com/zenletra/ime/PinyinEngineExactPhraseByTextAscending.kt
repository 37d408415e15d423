/*
 * Refines a wrapped string comparator: tied strings fall back to natural ascending string order,
 * leaving only equal strings tied.
 */
package com.zenletra.ime

import java.util.Comparator

private class PinyinEngineExactPhraseByTextAscending<T>(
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
