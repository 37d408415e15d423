/*
 * Refines a wrapped UnfinishedPath comparator: when it reports a tie, paths compare by label in
 * natural ascending string order.
 */
package com.zenletra.ime

import java.util.Comparator

private class PinyinEngineDecodedT9MatchesByLabel<T>(
  private val comparator: Comparator<UnfinishedPath>,
) : Comparator<UnfinishedPath> {
  override fun compare(a: UnfinishedPath, b: UnfinishedPath): Int {
    val result = comparator.compare(a, b)
    return when (result == 0) {
      true -> compareValues(a.label, b.label)
      else -> result
    }
  }
}
