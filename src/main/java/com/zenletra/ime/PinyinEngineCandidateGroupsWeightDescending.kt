/*
 * Refines a wrapped string comparator: on its ties, the string whose canonical pinyin label has
 * the greater phrase weight sorts first.
 */
package com.zenletra.ime

import java.util.Comparator

private class PinyinEngineCandidateGroupsWeightDescending<T>(
  private val comparator: Comparator<String>,
  private val engine: PinyinEngine,
) : Comparator<String> {
  override fun compare(
    a: String,
    b: String
  ): Int {
    val result = comparator.compare(a, b)
    return when (result == 0) {
      // b is passed before a so that heavier labels sort ahead.
      true -> compareValues(
        engine.phraseWeight(engine.canonicalPinyinLabel(b)),
        engine.phraseWeight(engine.canonicalPinyinLabel(a)),
      )

      else -> result
    }
  }
}
