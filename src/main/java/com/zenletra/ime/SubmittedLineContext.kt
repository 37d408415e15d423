package com.zenletra.ime

import android.view.inputmethod.InputConnection

/**
 * Snapshot of an editor connection, its revision and the preceding text.
 */
private data class SubmittedLineContext(
    val connection: InputConnection,
    val revision: Long,
    val before: String,
)
