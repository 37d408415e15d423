/*
 * Refines a wrapped ScoredText comparator: on its ties, longer text comes first, e.g. a
 * three-character text before a two-character one.
 */
package com.zenletra.ime

import java.util.Comparator

private class PinyinEngineDecodeCandidatesByTextLengthDescending<T>(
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
