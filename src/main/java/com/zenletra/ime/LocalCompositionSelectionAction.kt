/*
 * Lists the two options, RETAIN and CLEAR, for a local composition selection.
 */
package com.zenletra.ime

internal enum class LocalCompositionSelectionAction { RETAIN, CLEAR }
