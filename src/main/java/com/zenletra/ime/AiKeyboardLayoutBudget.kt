/*
 * Holds six heights for the parts of an AI keyboard layout.
 */
package com.zenletra.ime

data class AiKeyboardLayoutBudget(
    val taskHeight: Int,
    val openerHeight: Int,
    val sourceHeight: Int,
    val resultHeight: Int,
    val actionBarHeight: Int,
    val styleRowHeight: Int,
)
