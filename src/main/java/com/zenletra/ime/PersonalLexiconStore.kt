/*
 * Store contract used by PersonalLexiconMemory: load may throw or return null, and preferences
 * copies stay unless permitsLegacyRemoval returns true.
 */
package com.zenletra.ime

import java.util.concurrent.ExecutionException
import java.util.concurrent.TimeoutException

interface PersonalLexiconStore {
    @Throws(InterruptedException::class, ExecutionException::class, TimeoutException::class)
    fun load(namespace: String): Map<String, List<String>>?

    fun permitsLegacyRemoval(namespace: String) = false

    fun save(namespace: String, entries: Map<String, List<String>>)
}
