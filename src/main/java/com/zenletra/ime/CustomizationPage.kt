/*
 * Enumerates the customization pages, each with its display label.
 */
package com.zenletra.ime

internal enum class CustomizationPage(val label: String) {
    PERSONAS("人设"),
    STYLES("风格"),
    OPENERS("开场场景"),
    EDIT("编辑"),
}
