/*
 * Orders strings longest first, e.g. length 4 before length 2.
 */
package com.zenletra.ime

import java.util.Comparator

private class PinyinEngineDecodeLengthDescending<T> : Comparator<String> {
  override fun compare(a: String, b: String) = compareValues(b.length, a.length)
}
