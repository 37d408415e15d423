/*
 * One association candidate: its text, specificity, origin and rank.
 */
package com.zenletra.ime

data class AssociationHit(val text: String, val specificity: Int, val source: AssociationSource, val rank: Int)
