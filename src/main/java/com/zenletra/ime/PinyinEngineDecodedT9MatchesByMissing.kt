/*
 * Orders unfinished paths by ascending missing count; equal counts tie.
 */
package com.zenletra.ime

import java.util.Comparator

private class PinyinEngineDecodedT9MatchesByMissing<T> : Comparator<UnfinishedPath> {
  override fun compare(
    a: UnfinishedPath,
    b: UnfinishedPath
  ) = compareValues(a.missing, b.missing)
}
