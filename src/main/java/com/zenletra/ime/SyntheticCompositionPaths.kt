/*
 * File-private constant 64; code in other files cannot reference it.
 */
package com.zenletra.ime

private const val MAX_SYNTHETIC_COMPOSITION_PATHS: Int = 64
