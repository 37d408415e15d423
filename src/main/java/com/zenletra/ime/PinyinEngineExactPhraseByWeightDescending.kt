/*
 * Refines a wrapped string comparator: when it ties, the string with the greater phraseWeight
 * comes first because the weights are compared in swapped order.
 */
package com.zenletra.ime

import java.util.Comparator

private class PinyinEngineExactPhraseByWeightDescending<T>(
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
