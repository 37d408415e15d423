/*
 * Refines a wrapped ScoredText comparator so that, only where it reports a tie, the longer text
 * sorts ahead.
 */
package com.zenletra.ime

import java.util.Comparator

private class PinyinEngineDecodeResultsByTextLengthDescending<T>(
  private val comparator: Comparator<ScoredText>,
) : Comparator<ScoredText> {
  override fun compare(a: ScoredText, b: ScoredText): Int {
    val result = comparator.compare(a, b)
    return when (result == 0) {
      true -> compareValues(b.text.length, a.text.length)
      else -> result
    }
  }
}
