/*
 * Turns association hits into scores and an ordered candidate list. Both paths drop blank texts
 * and, for each trimmed text, keep the hit that prefersAssociationHit favours.
 * blendAssociationHits bands personal and top-specificity hits first, then fills open slots from
 * the rest. Banding puts personal and rank-2-or-better hits first, keeps up to four slots for hits
 * ranked beyond 7, then appends the leftovers.
 */
package com.zenletra.ime

import kotlin.math.max
import kotlin.math.min

internal const val AI_REPHRASE_SCORE = 50

/**
 * rank 越小分数越高，最低为 1。
 */
fun recommendationScoreForRank(rank: Int): Int = (64 - rank.coerceAtLeast(0)).coerceAtLeast(1)

fun associationRecommendationScore(hit: AssociationHit): Int {
    val baseScore = recommendationScoreForRank(hit.rank)
    // Personal hits score at least 51, above AI_REPHRASE_SCORE: rank 40 gives 24, which is raised
    // to 51, while rank 5 keeps 59.
    return if (hit.source == AssociationSource.PERSONAL) max(baseScore, AI_REPHRASE_SCORE + 1) else baseScore
}

internal fun associationScoreByText(hits: List<AssociationHit>): Map<String, Int> {
    val bestByText = LinkedHashMap<String, AssociationHit>()
    for (incoming in hits) {
        val text = incoming.text.trim()
        if (text.isEmpty()) continue
        val hit = incoming.copy(text = text)
        val current = bestByText[text]
        if (current == null || prefersAssociationHit(hit, current)) bestByText[text] = hit
    }
    // Scores follow the preferred hit, so a text found both personally and remotely at equal
    // specificity takes the personal score.
    return bestByText.mapValues { associationRecommendationScore(it.value) }
}

/**
 * 最具体的候选和个人候选优先分带；数量不足时再用其余候选补齐。
 */
fun blendAssociationHits(hits: List<AssociationHit>, limit: Int = MAX_ASSOCIATION_CANDIDATES): List<String> {
    val deduplicated = LinkedHashMap<String, AssociationHit>()
    for (incoming in hits) {
        val text = incoming.text.trim()
        if (text.isEmpty()) continue
        val hit = incoming.copy(text = text)
        val current = deduplicated[text]
        if (current == null) {
            deduplicated[text] = hit
            continue
        }
        if (prefersAssociationHit(hit, current)) deduplicated[text] = hit
    }
    // If no usable text is left, the result is an empty list.
    val maximumSpecificity = deduplicated.values.maxOfOrNull(AssociationHit::specificity) ?: return emptyList()
    val primary = ArrayList<AssociationHit>()
    val secondary = ArrayList<AssociationHit>()
    for (hit in deduplicated.values) {
        // Personal hits stay primary even at lower specificity.
        if (hit.source != AssociationSource.PERSONAL && hit.specificity != maximumSpecificity) {
            secondary.add(hit)
        } else primary.add(hit)
    }
    val blended = bandAssociationHits(primary, limit).toMutableList()
    // Secondary hits only fill the slots that the primary band left open.
    if (blended.size < limit && secondary.isNotEmpty()) {
        val emitted = HashSet(blended)
        bandAssociationHits(secondary, limit - blended.size).forEach { if (emitted.add(it)) blended.add(it) }
    }
    return blended
}

internal fun prefersAssociationHit(candidate: AssociationHit, current: AssociationHit): Boolean = when {
    candidate.specificity != current.specificity -> candidate.specificity > current.specificity
    candidate.source != current.source -> candidate.source == AssociationSource.PERSONAL
    else -> candidate.rank < current.rank
}

internal fun bandAssociationHits(hits: List<AssociationHit>, limit: Int = MAX_ASSOCIATION_CANDIDATES): List<String> {
    val personal = ArrayList<AssociationHit>()
    val remoteHead = ArrayList<AssociationHit>()
    val remoteTail = ArrayList<AssociationHit>()
    val seen = HashSet<String>()
    for (incoming in hits) {
        val text = incoming.text.trim()
        if (text.isEmpty() || !seen.add(text)) continue
        val hit = incoming.copy(text = text)
        when {
            // Hits ranked 2 or better share the personal bucket, whatever their source.
            incoming.source == AssociationSource.PERSONAL || incoming.rank <= 2 -> personal.add(hit)
            incoming.rank <= 7 -> remoteHead.add(hit)
            else -> remoteTail.add(hit)
        }
    }

    // 尾部最多预留四项，头部按剩余数量裁剪。
    val reservedTail = min(4, remoteTail.size)
    val head = trimAssociationHead(personal, (limit - reservedTail).coerceAtLeast(0)).toMutableList()
    val headTexts = head.mapTo(HashSet(), AssociationHit::text)
    val unambiguousTail = remoteTail
        .filter { headTexts.add(it.text) }
        .take(reservedTail)
    head += unambiguousTail

    // Seeding with the head texts stops the emit loop from repeating them.
    val emitted = (head.map(AssociationHit::text) + unambiguousTail.map(AssociationHit::text)).toHashSet()
    val out = ArrayList<String>()
    fun emit(values: List<AssociationHit>) {
        for (hit in values) if (emitted.add(hit.text)) out += hit.text
    }
    emit(remoteHead)
    emit(remoteTail)
    // Personal-bucket hits cut by trimming come last.
    emit(personal)

    return (head.map(AssociationHit::text) + out).take(limit)
}

/**
 * Drops non-personal hits from the end first, so [P, A, B, P] with max 2 keeps [P, P]. If personal
 * hits alone exceed max, only the first max of them are kept.
 */
internal fun trimAssociationHead(head: List<AssociationHit>, max: Int): List<AssociationHit> {
    if (max <= 0) return emptyList()
    if (head.size <= max) return head
    var remove = head.size - max
    val kept = ArrayList<AssociationHit>()
    for (hit in head.asReversed()) {
        if (remove <= 0 || hit.source == AssociationSource.PERSONAL) {
            kept += hit
        } else {
            remove -= 1
        }
    }
    kept.reverse()
    return if (kept.size > max) kept.take(max) else kept
}
