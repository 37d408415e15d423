package com.zenletra.ime

/** 按匹配类型、已确认上下文、个人顺序、上下文和词典顺序排序，并按文本去重。 */
fun rankSmartCandidates(candidates: List<SmartCandidate>): List<SmartCandidate> =
    candidates
        .filter { it.text.isNotBlank() }
        .sortedWith(
            compareBy<SmartCandidate>(
                { it.match.ordinal },
                { it.confirmedContextOrder ?: Int.MAX_VALUE },
                { if (it.personalOrder == null) 1 else 0 },
                { it.personalOrder ?: Int.MAX_VALUE },
                { if (it.contextOrder == null) 1 else 0 },
                { it.contextOrder ?: Int.MAX_VALUE },
                { it.dictionaryOrder }
            )
        )
        .distinctBy { it.text }
