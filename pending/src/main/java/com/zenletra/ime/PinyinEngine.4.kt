package com.zenletra.ime

import android.content.Context

class PinyinEngine(context: Context) {
    private val choiceMemory = CandidatePreferenceMemory(context.applicationContext)
    private var learned: Map<String, List<String>> = emptyMap()

    private fun rankGroups(groups: List<PinyinCandidateGroup>, context: String, digits: String? = null, pinyin: String? = null): List<PinyinCandidateGroup> {
        val contextKey = compositionContext(context)
        val exactByGroup = HashMap<String, Set<String>>()
        val segmentedByGroup = HashMap<String, Set<String>>()
        val canonicalExactGroups = HashSet<String>()
        val target = HashSet<String>()
        groups.forEach { group ->
            val exact = directCandidatesForLabel(group.label).toSet()
            exactByGroup[group.label] = exact
            if (exact.isNotEmpty()) {
                canonicalExactGroups += group.label
            }
            val segmented = if (
                group.label.contains('\'') &&
                group.candidates.any { it !in exact }
            ) {
                // Syllable decoding runs only for apostrophe-split labels that still hold
                // candidates the direct lookup does not explain.
                combineSyllables(group.label.split("'"), context).toSet()
            } else {
                emptySet()
            }
            segmentedByGroup[group.label] = segmented
            val isTargetGroup = if (digits != null) {
                t9Signature(group.label) == digits
            } else {
                group.label.replace("'", "") == pinyin
            }
            if (isTargetGroup) {
                // Only exact or decoded candidates of the group matching the full input become
                // context targets; completions are left out.
                target += group.candidates.filter { it in exact || it in segmented }
            }
        }
        val phraseOrder = buildList { groups.forEach { g -> addAll(g.candidates) } }.toSet()
        val evidence = contextualEvidence(contextKey, contextKey, true, target)
        // Context values that no group offers are dropped so they cannot claim a rank.
        val orderedContextValues = evidence.values.filter { it in phraseOrder }
        val contextRank = orderedMixedSuggestions(orderedContextValues)
        val confirmedContextRank = evidence.confirmed.withIndex().associate { it.value to it.index }
        val contextRankByValue = contextRank.withIndex().associate { it.value to it.index }

        val ranked = groups.map { group ->
            val plainLabel = group.label.replace("'", "")
            val exact = exactByGroup[group.label].orEmpty()
            val segmented = segmentedByGroup[group.label].orEmpty()
            // T9-learned choices apply only to groups that consumed every digit, and only for
            // candidates the group already holds.
            val learned = if (digits != null && group.consumedInputLength == digits.length) {
                this.learned["@t9:$digits"].orEmpty().filter { it in group.candidates }
            } else {
                emptyList()
            }
            val scenes = listOf("zh:p:${group.label}", "zh:p:$plainLabel") +
                (if (digits != null && group.consumedInputLength == digits.length) listOf("zh:p:@t9:$digits") else emptyList())
            val learnedOrder = choiceMemory.rank(scenes, this.learned[group.label].orEmpty() + this.learned[plainLabel].orEmpty() + learned)
            val ordered = group.candidates.mapIndexed { index, candidate ->
                SmartCandidate(
                    text = candidate,
                    matchedInput = group.label,
                    inputLength = group.consumedInputLength,
                    origin = when {
                        candidate in exact -> CandidateMatch.EXACT
                        candidate in segmented -> CandidateMatch.DECODED
                        else -> CandidateMatch.COMPLETION
                    },
                    baseIndex = index,
                    learnedIndex = learnedOrder.indexOf(candidate).takeIf { it >= 0 },
                    contextIndex = contextRankByValue[candidate],
                    sceneIndex = confirmedContextRank[candidate],
                )
            }
            .rankSmartCandidates()
            .map { it.text }
            val symbolFollowups = if (
                if (digits != null) t9Signature(group.label) == digits else plainLabel == pinyin
            ) {
                // Up to three distinct emoji or symbol follow-ups are taken from the top three
                // exact candidates, skipping punctuation.
                ordered.asSequence()
                    .filter { it in exact }
                    .take(3)
                    .flatMap { word -> next[word].orEmpty().asSequence() }
                    .filter { it.isEmojiOrSymbol() && !it.isPunctuationSuggestion() }
                    .distinct()
                    .take(3)
                    .toList()
            } else {
                emptyList()
            }
            group.copy(
                candidates = ordered.insertDecorativeSuggestions(symbolFollowups),
                exact = exact,
            )
        }

        // Pinyin input with no context evidence keeps the per-group order unchanged.
        if (digits == null && contextRank.isEmpty()) return ranked

        val currentBatch = ranked.filter { group ->
            if (digits == null) group.label.replace("'", "") == pinyin
            else group.consumedInputLength == digits.length
        }
        val batchContextScores = LinkedHashMap<String, Int>()
        if (contextRank.isNotEmpty()) {
            currentBatch.forEach { group ->
                val exactCandidates = exactByGroup[group.label].orEmpty() + segmentedByGroup[group.label].orEmpty()
                val bestRank = exactCandidates.mapNotNull { contextRankByValue[it] }.minOrNull()
                // Int.MAX_VALUE marks a group with no context hit, so it sorts after every group
                // that has one.
                batchContextScores[group.label] = bestRank ?: Int.MAX_VALUE
            }
        }

        if (digits == null) {
            // If no group in the batch has a context hit, reordering would only shuffle equal
            // keys, so the list is returned as is.
            if (batchContextScores.values.all { it == Int.MAX_VALUE }) return ranked
            val currentLabels = currentBatch.mapTo(HashSet(currentBatch.size)) { it.label }
            val sortedCurrent = currentBatch.sortedWith(
                compareBy<PinyinCandidateGroup> { batchContextScores[it.label] ?: Int.MAX_VALUE }
            ).iterator()
            // Current-batch groups keep their original slots in the list but are refilled in
            // context order; groups outside the batch stay where they are.
            return ranked.map { group -> if (group.label in currentLabels) sortedCurrent.next() else group }
        }

        val groupChoices = choiceMemory.choices("zh:g:$digits")
        val confirmedScores = LinkedHashMap<String, Int>()
        currentBatch.forEach { group ->
            val exactCandidates = exactByGroup[group.label].orEmpty() + segmentedByGroup[group.label].orEmpty()
            val bestRank = exactCandidates.mapNotNull { confirmedContextRank[it] }.minOrNull()
            confirmedScores[group.label] = bestRank ?: Int.MAX_VALUE
        }
        // Exact T9 spellings first, then confirmed context, remembered group choices and context rank.
        val t9Ranked = currentBatch.sortedWith(
            compareBy<PinyinCandidateGroup> { if (t9Signature(it.label) == digits) 0 else 1 }
                .thenBy { confirmedScores[it.label] ?: Int.MAX_VALUE }
                .thenBy { groupChoices.indexOf(it.label).takeIf { index -> index >= 0 } ?: Int.MAX_VALUE }
                .thenBy { batchContextScores[it.label] ?: Int.MAX_VALUE }
                .thenBy { it.label !in canonicalExactGroups }
                .thenByDescending { learned[it.label]?.size ?: 0 }
                .thenBy { it.label.length }
        )
        // Groups that consumed every digit come first in T9 order, followed by shorter matches in
        // their original order.
        return t9Ranked + ranked.filter { it.consumedInputLength != digits.length }
    }

    // Keeps the local syllable within the first six entries, inserting it at position five if needed.
    private fun withLocalSyllable(exact: List<String>, local: String?): List<String> {
        if (local.isNullOrBlank() || local in exact.take(6)) return exact
        // With exact = [a,b,c,d,e,f] and local = x the result is [a,b,c,d,e,x,f]; a shorter list
        // just gets x appended.
        return exact.take(5) + local + exact.drop(5).filter { it != local }
    }

    fun shouldAskLlm(raw: String): Boolean {
        val input = normalizedLookupInput(raw)
        // Very short or very long input is never sent.
        if (input.length !in 4..96) return false
        val compact = input.replace("'", "")
        if (inputCandidates(input).isNotEmpty()) return false
        if (compact.length >= 2 && initialsKeys(compact).isNotEmpty()) return false
        // Asks only when every prefix phrase key spells the whole input, which also holds when
        // there are none.
        return prefixPhraseKeys(compact).all { it.replace("'", "") == compact }
    }

    fun segmentForOnDeviceModel(raw: String): String {
        val input = normalizedLookupInput(raw)
        if (input.isBlank() || input.length > 96) return input
        val parts = input.split("'")
        // Leading, trailing or doubled apostrophes leave the input unchanged.
        if (parts.any { it.isEmpty() }) return input
        val segments = ArrayList<String>()
        for (part in parts) {
            // One unsplittable part abandons segmentation and returns the input unchanged.
            segments.addAll(segmentKnownSyllables(part) ?: return input)
        }
        return segments.joinToString("'").takeIf { it.length <= 96 } ?: input
    }

    // Splits the input into the fewest known syllables, or returns null when no split exists.
    private fun segmentKnownSyllables(input: String): List<String>? {
        if (input.isEmpty()) return emptyList()
        val maxLength = maxOf(6, syllables.keys.maxOfOrNull { it.length } ?: 0)
        val best = arrayOfNulls<List<String>>(input.length + 1)
        // best[i] holds the fewest-syllable split of input from index i onward; the empty tail is
        // the base case.
        best[input.length] = emptyList()
        for (start in input.lastIndex downTo 0) {
            for (end in minOf(input.length, start + maxLength) downTo start + 1) {
                val piece = input.substring(start, end)
                if (!isCombinableSyllable(piece)) continue
                val rest = best[end] ?: continue
                val candidate = listOf(piece) + rest
                val current = best[start]
                // Strict comparison keeps the first split found on ties, and since end runs
                // downward that is the one with the longer first piece.
                if (current == null || candidate.size < current.size) {
                    best[start] = candidate
                }
            }
        }
        return best[0]
    }

}
