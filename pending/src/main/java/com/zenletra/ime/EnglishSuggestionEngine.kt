package com.zenletra.ime

internal fun normalizeEnglishChoice(
    item: CandidateChoiceStatistic
): CandidateChoiceStatistic {
    // Only en:p:, en:c: and en:words scopes are rekeyed. Anything else is returned unchanged.
    val scope = when {
        item.scope.startsWith("en:p:") ->
            "en:p:${englishLookupKey(item.scope.removePrefix("en:p:"))}"
        item.scope.startsWith("en:c:") ->
            "en:c:${englishLookupKey(item.scope.removePrefix("en:c:"))}"
        item.scope == "en:words" -> item.scope
        else -> return item
    }
    return item.copy(
        scope = scope,
        text = englishLookupKey(item.text)
    )
}
