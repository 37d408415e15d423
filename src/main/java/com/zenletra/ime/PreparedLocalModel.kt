/*
 * Pairs a model file with its descriptor and a store generation number.
 */
package com.zenletra.ime

import java.io.File

internal class PreparedLocalModel internal constructor(
    val file: File,
    val descriptor: LocalModelDescriptor,
    internal val storeGeneration: Long,
)
