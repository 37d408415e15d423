/*
 * Data class pairing a version string with a map of phrase lists.
 */
package com.zenletra.ime

data class PinyinPack(val version: String, val phrases: Map<String, List<String>>)
