/*
 * Holds parts, lengths and a missing count; toString prints them as Path(...).
 */
package com.zenletra.ime

internal data class SyntheticPrefixPath(
    val parts: List<String>,
    val lengths: List<Int>,
    val missing: Int,
) {
    override fun toString(): String = "Path(parts=$parts, lengths=$lengths, missing=$missing)"
}
