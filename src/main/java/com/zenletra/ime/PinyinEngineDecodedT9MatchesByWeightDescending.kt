/*
 * Refines a wrapped string comparator: on its ties, strings with higher engine phraseWeight sort
 * first, since b's weight is compared before a's.
 */
package com.zenletra.ime

import java.util.Comparator

private class PinyinEngineDecodedT9MatchesByWeightDescending<T>(
  private val comparator: Comparator<String>,
  private val engine: PinyinEngine,
) : Comparator<String> {
  override fun compare(a: String, b: String): Int {
    val result = comparator.compare(a, b)
    return when (result == 0) {
      true -> compareValues(engine.phraseWeight(b), engine.phraseWeight(a))
      else -> result
    }
  }
}
