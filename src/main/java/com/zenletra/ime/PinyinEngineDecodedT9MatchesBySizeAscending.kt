/*
 * Orders string lists by element count, fewer elements first; equal sizes tie.
 */
package com.zenletra.ime

import java.util.Comparator

private class PinyinEngineDecodedT9MatchesBySizeAscending<T> : Comparator<List<String>> {
  override fun compare(
    a: List<String>,
    b: List<String>
  ) = compareValues(a.size, b.size)
}
