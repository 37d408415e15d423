package com.zenletra.ime

import java.io.IOException

class PinyinEngine {
  private var activeScoring: CompositionQuery? = null
  private var remotePhrases: Map<String, List<String>> = emptyMap()
  private var learned: Map<String, List<String>> = emptyMap()
  internal lateinit var lexicon: PinyinLexicon

  private fun phraseFrequencyBonus(label: String): Int {
    // Bucket is the bit length of the weight, capped at 16: weight 100 (seven bits) gives 7, and
    // 70000 (seventeen bits) gives 16. Zero or negative weights give 0.
    val bucket = phraseWeight(label).toInt().coerceAtLeast(0).takeIf { it > 0 }
      ?.let { 32 - Integer.numberOfLeadingZeros(it) }?.coerceAtMost(16) ?: 0
    if (bucket > 0) return bucket
    val unspaced = label.replace("'", "")
    // Phrases with no weight still get a flat 12 if listed, looked up both with and without
    // apostrophes.
    return if (getBundledPhrases().containsKey(label) || getBundledPhrases().containsKey(unspaced) ||
      lexicon.everydayPinyinPhrases.containsKey(label) || lexicon.everydayPinyinPhrases.containsKey(unspaced)
    ) 12 else 0
  }

  /**
   * Byte budget is 32 KiB. An entry for label "ni'hao" with an empty context is estimated at 128 +
   * 28 + 12 = 168 bytes.
   */
  private val combinationCache = EstimatedByteLruCache<Pair<String, String>, List<ScoredText>>(32 * 1024) { (label, context) ->
    2 * 64 + 28 + context.length * 2 + label.length * 2
  }

  private fun combineSyllables(segments: List<String>, context: String): List<String> {
    // Empty input and inputs over 32 segments yield no combinations.
    if (segments.isEmpty() || segments.size > 32) return emptyList()
    val key = segments.joinToString("'") to compositionContext(context)
    combinationCache.get(key)?.let { return it.map { candidate -> candidate.text } }
    val scorer = compositionScorer(context)
    val best = Array(segments.size + 1) { emptyList<ScoredText>() }
    best[0] = listOf(ScoredText("", 0))
    for (end in 1..segments.size) {
      // A cached result for this prefix replaces the whole span search for this end.
      combinationCache.get(segments.take(end).joinToString("'") to key.second)?.let {
        best[end] = it
        continue
      }
      // A word spans at most 8 syllables.
      for (start in maxOf(0, end - 8) until end) {
        // A start that no word path reaches cannot be extended.
        if (best[start].isEmpty()) continue
        val parsed = segments.subList(start, end)
        val pinyin = parsed.joinToString("'")
        val displayLength = end - start
        val direct = directCandidatesForLabel(pinyin)
          .filter { it.isNotBlank() }
          .filter { fitsSyllableSpan(it, parsed.size) }
          .distinct()
          .take(64)
        if (direct.isEmpty()) continue
        // Multi-syllable spans earn a phrase-frequency bonus, larger near the start of the input.
        val phraseBonus = if (displayLength > 1) phraseFrequencyBonus(pinyin) + maxOf(0, 8 - start) else 0
        val selected = StableTextTopK(64)
        // Keeps results from earlier starts so that all spans ending here compete for the same 64
        // slots.
        best[end].forEach { selected.offer(it.text, it.score) }
        best[start].forEach { parent ->
          // Each word is scored against the text it extends.
          val prepared = scorer.prepare(parent.text)
          direct.forEachIndexed { index, word ->
            val text = parent.text + word
            // Span length is squared, so one two-syllable word (400) outranks two single syllables
            // (200). Bonus example: a span starting at 0 adds 8, and one starting at 8 or later
            // adds 0.
            val clauseScore = parent.score + displayLength * 100 * displayLength +
              phraseBonus - index +
              prepared.score(word, text)
            selected.offer(text, clauseScore)
          }
        }
        best[end] = selected.toList()
      }
      // Every prefix is cached so later input sharing this prefix reuses it.
      combinationCache.set(segments.take(end).joinToString("'") to key.second, best[end])
    }
    // Empty when no chain of words covers every segment.
    return best.last().map { it.text }
  }

  @Throws(IOException::class)
  fun candidatesForT9(raw: String, context: String = ""): List<String> {
    val key = compositionContext(context)
    // A nested call with the same context reuses the active scorer.
    if (activeScoring?.history == key) return candidatesForT9InScope(raw, context)
    val previous = activeScoring
    activeScoring = CompositionQuery(key, newCompositionScorer(key))
    return try {
      candidatesForT9InScope(raw, context)
    } finally {
      // Restores the outer scorer even when the lookup throws.
      activeScoring = previous
    }
  }

  @Throws(IOException::class)
  private fun candidatesForT9InScope(raw: String, context: String): List<String> {
    // Only keys 2 to 9 carry letters, so every other character is dropped.
    val digits = raw.filter { it in '2'..'9' }
    if (digits.isBlank()) return emptyList()
    val matches = t9Matches(digits)
    val phraseCandidates = remotePhrases.asSequence()
      .filter {
        val signature = t9Signature(it.key)
        // Phrases match when their signature equals the digits, is a prefix of them, or extends
        // them.
        signature == digits || digits.startsWith(signature) || signature.startsWith(digits)
      }
      .flatMap { it.value.asSequence() } +
      matchingReadings(digits, true).asSequence()
        .flatMap { directCandidates(it.key).asSequence() } +
      matches.asSequence()
        .filter { it.consumed == digits.length }
        .flatMap { directCandidates(it.key).asSequence() }
    val readingCandidates = progressiveCandidatesForT9InScope(digits, emptyList(), context, emptyList())
      .groups
      .flatMap { it.candidates }
    val candidates = mergeReadingCandidates(emptyList(), phraseCandidates.toList(), readingCandidates)
    val localSyllable = t9HeadSyllable(digits)
    val learnedCandidates = learned["@t9:$digits"].orEmpty()
      .asSequence()
      .filter(::isChineseCompositionCandidate)
      .toList()
    return (
      withLocalSyllable(learnedCandidates + candidates, localSyllable)
      )
      .filter { it.isNotBlank() }
      .distinct()
      .take(6)
  }

  // T9 candidates without a composition context.
  @Throws(IOException::class)
  private fun t9Candidates(digits: String): List<String> = candidatesForT9(digits)

  // Splits the digits into display segments, preferring the given spelling and the
  // locked syllables, then known syllables, then single letters.
  private fun t9DisplaySegments(
    digits: String,
    preferred: String?,
    locked: List<String>,
    lockedLengths: List<Int> = emptyList(),
  ): List<T9DisplaySegment> {
    val raw = preferred?.split('\'').orEmpty()
    // Try to spread the preferred spelling over the digits, shortening syllables where needed.
    if (raw.isNotEmpty() && t9Signature(preferred.orEmpty()) != digits) {
      // The search reuses the seen set to avoid revisiting a syllable and offset pair.
      val exact = t9DisplaySegmentsMatch(raw, digits, HashSet(), this, lockedLengths, locked, 0, 0)
      if (exact != null) return exact
    }
    val known = ArrayList<T9DisplaySegment>()
    var offset = 0

    // Appends the part of the syllable that fits the next digits and advances the offset.
    fun append(syllable: String): Boolean {
      if (offset == digits.length) return false
      val remaining = digits.substring(offset)
      val signature = t9Signature(syllable)
      val length = minOf(signature.length, remaining.length)
      // The syllable may be cut short at the end of the digits, and it is marked complete only
      // when its whole signature fits.
      if (length == 0 || signature.take(length) != remaining.take(length)) return false
      known += T9DisplaySegment(syllable.take(length), length, length == signature.length)
      offset += length
      return true
    }

    // Follow the preferred spelling when it starts with the locked syllables,
    // otherwise the locked syllables alone.
    val headCompleted = raw.take(locked.size) == locked
    for (syllable in if (headCompleted) raw else locked) {
      if (!append(syllable)) break
    }
    if (offset == digits.length) return known
    val syllables = (getSyllables().keys + lexicon.pinyinSyllables).filter { w -> w.any { it in "aeiouv" } }.distinct().map { it to t9Signature(it) }
    while (offset < digits.length) {
      val rest = digits.substring(offset)
      // Prefers the longest syllable typed in full, otherwise the shortest one that the remaining
      // digits begin.
      val fallback = syllables.filter { rest.startsWith(it.second) }.maxByOrNull { it.first.length }
        ?: syllables.filter { it.second.startsWith(rest) }.minByOrNull { it.first.length }
      if (fallback != null && append(fallback.first)) {
        continue
      }
      // No syllable fits here: show one letter for the next key.
      val initial = syllables.firstOrNull { it.second.startsWith(rest.take(1)) }?.first ?: ('a'..'z').first { t9Signature(it.toString()) == rest.take(1) }.toString()
      known += T9DisplaySegment(initial.take(1), 1, false)
      offset++
    }
    return known
  }

  private fun t9DisplaySegmentsMatch(
    raw: List<String>,
    digits: String,
    seen: HashSet<Pair<Int, Int>>,
    engine: PinyinEngine,
    lockedLengths: List<Int>,
    locked: List<String>,
    rawIndex: Int,
    offset: Int,
  ): List<T9DisplaySegment>? {
    if (rawIndex == raw.size) return if (offset == digits.length) emptyList() else null
    // A (syllable, offset) pair that was already tried has failed, so it is not explored again.
    if (offset >= digits.length || !seen.add(rawIndex to offset)) return null
    val syllable = raw[rawIndex]
    val signature = engine.t9Signature(syllable)
    val maximum = minOf(signature.length, digits.length - offset, lockedLengths.getOrNull(rawIndex) ?: signature.length)
    // For locked syllables the minimum equals the locked length, which pins each one to exactly
    // that many keys.
    val minimum = if (rawIndex < locked.size) minOf(lockedLengths.getOrNull(rawIndex) ?: maximum, maximum) else 1
    // Longer matches are tried first.
    for (length in maximum downTo minimum) {
      if (length == 0 || !digits.startsWith(signature.take(length), offset)) continue
      val rest = t9DisplaySegmentsMatch(raw, digits, seen, engine, lockedLengths, locked, rawIndex + 1, offset + length) ?: continue
      return listOf(T9DisplaySegment(syllable.take(length), length, length == signature.length)) + rest
    }
    return null
  }

  private fun lockedHeadT9Matches(
    digits: String,
    locked: List<String>,
    lockedLengths: List<Int> = emptyList(),
  ): List<T9Match> {
    if (locked.isEmpty()) return emptyList()
    val consumed = t9LockLengths(locked, lockedLengths).sum()
    val remaining = digits.drop(consumed)
    val lockedText = locked.joinToString("'")
    val lockedPrefix = T9Match(lockedText, lockedText, consumed.coerceAtMost(digits.length), 1)
    if (remaining.isEmpty()) return listOf(lockedPrefix)
    return listOf(lockedPrefix) + getSyllables().keys.asSequence().filter {
      it.any { letter -> letter in "aeiouv" } && (remaining.startsWith(t9SyllableDigits(it)) || t9SyllableDigits(it).startsWith(remaining))
    }.sortedByDescending { remaining.startsWith(t9SyllableDigits(it)) }.map { tail ->
      val label = (locked + tail).joinToString("'")
      // Each letter of the tail takes one key, capped at the digit count.
      T9Match(label, label, (consumed + tail.length).coerceAtMost(digits.length), 1)
    }.toList()
  }

}
