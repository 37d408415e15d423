/*
 * Refines a wrapped UnfinishedPath comparator: only when it reports a tie do paths with fewer
 * syllables sort first, e.g. 2 before 3.
 */
package com.zenletra.ime

import java.util.Comparator

private class PinyinEngineDecodedT9MatchesBySyllableCount<T>(
  private val comparator: Comparator<UnfinishedPath>,
) : Comparator<UnfinishedPath> {
  override fun compare(a: UnfinishedPath, b: UnfinishedPath): Int {
    val result = comparator.compare(a, b)
    return when (result == 0) {
      true -> compareValues(a.syllableCount, b.syllableCount)
      else -> result
    }
  }
}
