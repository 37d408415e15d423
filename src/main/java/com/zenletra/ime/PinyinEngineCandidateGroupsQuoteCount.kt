/*
 * Refines a wrapped string comparator: only on its ties does it compare the apostrophe counts of
 * each string's canonical pinyin label, fewer first.
 */
package com.zenletra.ime

import java.util.Comparator

private class PinyinEngineCandidateGroupsQuoteCount<T>(
  private val comparator: Comparator<String>,
  private val engine: PinyinEngine,
) : Comparator<String> {
  override fun compare(
    a: String,
    b: String
  ): Int {
    val result = comparator.compare(a, b)
    return when (result == 0) {
      // Equal apostrophe counts still return zero.
      true -> compareValues(
        engine.canonicalPinyinLabel(a).count { it == '\'' },
        engine.canonicalPinyinLabel(b).count { it == '\'' },
      )

      else -> result
    }
  }
}
