/*
 * Orders segmentations with the base comparator and breaks its ties by comparing the parts joined
 * with apostrophes.
 */
package com.zenletra.ime

class KnownSegmentationResultThenByParts(
    private val base: Comparator<Segmentation>,
) : Comparator<Segmentation> {
    override fun compare(
        o1: Segmentation,
        o2: Segmentation,
    ): Int {
        val primary = base.compare(o1, o2)
        return if (primary == 0) {
            // Example: parts [xi, an] join to "xi'an", which sorts before "xian" because an
            // apostrophe comes before letters.
            compareValues(o1.parts.joinToString("'"), o2.parts.joinToString("'"))
        } else {
            primary
        }
    }
}
