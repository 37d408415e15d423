/*
 * Compares string lists by their apostrophe-joined text, so [a, b] compares as a'b.
 */
package com.zenletra.ime

import java.util.Comparator

private class PinyinEngineDecodedT9MatchesByJoinedLabel<T> : Comparator<List<String>> {
  override fun compare(
    a: List<String>,
    b: List<String>
  ) = compareValues(a.joinToString("'"), b.joinToString("'"))
}
