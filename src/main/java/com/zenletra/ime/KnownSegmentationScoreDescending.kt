/*
 * Orders segmentations by score, highest first, by swapping the compared arguments.
 */
package com.zenletra.ime

class KnownSegmentationScoreDescending : Comparator<Segmentation> {
    override fun compare(o1: Segmentation, o2: Segmentation): Int {
        return compareValues(o2.score, o1.score)
    }
}
