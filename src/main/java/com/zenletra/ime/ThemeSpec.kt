/*
 * A serializable theme description with identity, palette, key style, backdrop, image, mount, dark
 * preference and key transparency; fields left out of serialized input take their declared
 * defaults.
 */
package com.zenletra.ime

import kotlinx.serialization.Serializable

@Serializable
data class ThemeSpec(
    val id: String,
    val name: String,
    val palette: String,
    val keyStyle: String,
    val backdrop: String = "none",
    val imageFile: String = "",
    val mount: String = "none",
    val preferDark: Boolean? = null,
    val custom: Boolean = false,
    val keyTransparencyPercent: Int = DEFAULT_KEY_TRANSPARENCY_PERCENT,
)
