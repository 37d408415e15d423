package com.zenletra.ime

import androidx.annotation.StringRes

/**
 * Pairs a key id with label and description resource ids; only the description carries the
 * string-resource annotation.
 */
internal data class FunctionKeySpec(
    val id: FunctionKeyId,
    val labelRes: Int,
    @param:StringRes val descriptionRes: Int,
)
