/*
 * Merges history with incoming entries first, dropping blank or over-long text and later
 * duplicates, and keeps at most 20 entries.
 */
package com.zenletra.ime

const val CLIPBOARD_HISTORY_MAX_ENTRIES = 20
const val CLIPBOARD_HISTORY_MAX_ENTRY_CHARS = 8_000

fun mergeClipboardHistory(incoming: List<String>, previous: List<String>): List<String> =
    (incoming.asSequence() + previous.asSequence())
        .filter { it.isNotBlank() && it.length <= CLIPBOARD_HISTORY_MAX_ENTRY_CHARS }
        .distinct()
        .take(CLIPBOARD_HISTORY_MAX_ENTRIES)
        .toList()
