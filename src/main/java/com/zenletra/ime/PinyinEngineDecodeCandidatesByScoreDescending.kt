/*
 * Orders scored texts highest score first; equal scores compare as equal.
 */
package com.zenletra.ime

import java.util.Comparator

private class PinyinEngineDecodeCandidatesByScoreDescending<T> : Comparator<ScoredText> {
  override fun compare(a: ScoredText, b: ScoredText) = compareValues(b.score, a.score)
}
