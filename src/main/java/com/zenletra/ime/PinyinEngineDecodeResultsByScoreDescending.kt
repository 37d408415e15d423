/*
 * Orders scored texts by descending score, so higher-scoring results sort first.
 */
package com.zenletra.ime

import java.util.Comparator

private class PinyinEngineDecodeResultsByScoreDescending<T> :
  Comparator<ScoredText> {
  override fun compare(a: ScoredText, b: ScoredText): Int {
    return compareValues(b.score, a.score)
  }
}
