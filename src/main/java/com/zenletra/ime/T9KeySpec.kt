/*
 * Pairs a key's shown label with its dispatched value.
 */
package com.zenletra.ime

data class T9KeySpec(
    val label: String,
    val dispatchValue: String,
)
