package com.zenletra.ime

/**
 * Lets a lexicon drop the values it decoded from its backing file; they are decoded again on use.
 */
fun interface LexiconCacheControl {
    fun trimDecodedValues()
}
