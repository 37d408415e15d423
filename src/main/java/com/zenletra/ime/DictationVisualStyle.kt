/*
 * Lists dictation visual styles, each with a stored id and a label string resource.
 */
package com.zenletra.ime

enum class DictationVisualStyle(
    val id: String,
    val label: Int,
) {
    WAVEFORM("waveform", R.string.dictation_style_waveform),
    BLOOM("bloom_toggle", R.string.dictation_style_bloom),
    SCRUB("scrub_wave", R.string.dictation_style_scrub),
    MAGNET("magnet_grid", R.string.dictation_style_magnet);

    companion object {
        /**
         * Null or unrecognized ids fall back to WAVEFORM, so lookup never fails.
         */
        fun fromId(id: String?): DictationVisualStyle = entries.firstOrNull { it.id == id } ?: WAVEFORM
    }
}
