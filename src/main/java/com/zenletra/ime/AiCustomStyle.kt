/*
 * Serializable record of one AI style: label, instruction text, visibility, ordering and built-in
 * flag.
 */
package com.zenletra.ime

import kotlinx.serialization.Serializable

@Serializable
data class AiCustomStyle(
  val id: String,
  val label: String,
  val instruction: String,
  val hidden: Boolean = false,
  val order: Int = 0,
  val builtIn: Boolean = false,
)
