/*
 * Orders SyntheticPrefixPath items by missing, smallest first, with no wrapped comparator.
 */
package com.zenletra.ime

internal class PinyinEngineSyntheticPrefixGroupsByMissing<T> : Comparator<T> {
    override fun compare(a: T, b: T): Int {
        return (a as SyntheticPrefixPath).missing.compareTo((b as SyntheticPrefixPath).missing)

    }
}
