/*
 * Holds one symbol category: an id, a label and rows of key strings.
 */
package com.zenletra.ime

data class KeyboardSymbolCategory(
    val id: String,
    val label: String,
    val rows: List<List<String>>
)
