/*
 * Orders strings longest first; strings of equal length compare as equal.
 */
package com.zenletra.ime

import java.util.Comparator

private class PinyinEngineCandidateGroupsLengthDescending<T> : Comparator<String> {
  override fun compare(
    a: String,
    b: String
  ) = compareValues(b.length, a.length)
}
