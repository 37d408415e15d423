/*
 * Holds the pinyin candidate groups and which one is selected, as an immutable value. Select,
 * replaceGroups and mergeIntoDefaultGroup each return a presentation instead of changing this one,
 * and mergeIntoDefaultGroup goes through replaceGroups so the selection is rechecked against the
 * new groups.
 */
package com.zenletra.ime

data class PinyinCandidatePresentation(
    val groups: List<PinyinCandidateGroup> = emptyList(),
    val selectedGroupLabel: String? = null,
) {
    /**
     * Falls back to the first group when the label is null or matches no group, so this is null
     * only when groups is empty.
     */
    val selectedGroup: PinyinCandidateGroup?
        get() = groups.firstOrNull { it.label == selectedGroupLabel } ?: groups.firstOrNull()

    val selectedCandidates: List<String>
        get() = selectedGroup?.candidates.orEmpty()

    /**
     * An unknown label leaves the presentation as it is.
     */
    fun select(label: String): PinyinCandidatePresentation =
        if (groups.any { it.label == label }) copy(selectedGroupLabel = label) else this

    fun replaceGroups(replacement: List<PinyinCandidateGroup>): PinyinCandidatePresentation {
        val bounded = boundedPinyinCandidateGroups(replacement)
        // The current label is kept only if a bounded group still has it; otherwise the first
        // bounded group is selected, or null when none remain.
        val selected = selectedGroupLabel?.takeIf { wanted -> bounded.any { it.label == wanted } }
            ?: bounded.firstOrNull()?.label
        return PinyinCandidatePresentation(bounded, selected)
    }

    /**
     * Puts the generated candidates ahead of the first group's own candidates,
     * trimmed and without blanks or duplicates, and keeps the remaining groups.
     */
    fun mergeIntoDefaultGroup(generated: List<String>): PinyinCandidatePresentation {
        // With no groups there is nothing to merge into, so the generated candidates are dropped.
        val active = groups.firstOrNull() ?: return this
        // Trimming before distinct makes padded copies collapse into their first occurrence, for
        // example generated [" 你 ", "ni"] with candidates ["你", "泥"] gives ["你", "ni", "泥"].
        val merged = (generated + active.candidates)
            .map { it.trim() }
            .filter { it.isNotBlank() }
            .distinct()
        return replaceGroups(
            listOf(active.copy(candidates = retainSingleHanInventory(merged, 515))) +
                groups.drop(1),
        )
    }
}
