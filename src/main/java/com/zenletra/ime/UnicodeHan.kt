/*
 * Text helpers that scan strings one code point at a time, so a surrogate pair counts as one
 * character, and test each one with isHanCharacter. The helpers check whether a string contains
 * Han characters or consists only of them. They also pull out the trailing Han run of a string to
 * use as association context. sentSentenceContinuations splits text into runs of Han characters at
 * every non-Han code point. From each run it builds a few (context, phrase) pairs, and the result
 * is capped per run and overall.
 */
package com.zenletra.ime

internal fun String.containsHan(): Boolean {
    var index = 0
    while (index < length) {
        val codePoint = codePointAt(index)
        if (isHanCharacter(codePoint)) return true
        index += Character.charCount(codePoint)
    }
    return false
}

/** 文本非空且完全由汉字组成时返回 true。 */
internal fun String.isEntirelyHan(): Boolean {
    if (isEmpty()) return false
    var index = 0
    while (index < length) {
        val codePoint = codePointAt(index)
        if (!isHanCharacter(codePoint)) return false
        index += Character.charCount(codePoint)
    }
    return true
}

/** 一句中只生成极少数有上下文的短接续，不做逐字组合。 */
internal fun sentSentenceContinuations(text: String): List<Pair<String, String>> {
    val result = mutableListOf<Pair<String, String>>()
    val chunk = StringBuilder()

    // Empties the chunk before returning, so the next run starts fresh. Repeated non-Han
    // characters therefore only flush an empty chunk, which adds nothing.
    fun flush(chunk: StringBuilder, out: MutableList<Pair<String, String>>) {
        val codePoints = chunk.toString().codePoints().toArray()
        chunk.setLength(0)
        if (codePoints.size < 2) return
        // Only the last 48 code points of a run serve as context, and the context always begins at
        // start.
        val start = (codePoints.size - 48).coerceAtLeast(0)
        var emitted = 0
        // Each split point gives context start..end and up to 6 following code points as the
        // phrase. For the run ABCDE, this gives (ABCD, E), (ABC, DE) and (AB, CDE). A context
        // always has at least two code points, so runs shorter than three code points give no
        // pairs.
        for (end in codePoints.size - 1 downTo start + 2) {
            // At most 8 pairs come from one run, and at most 24 from the whole text. The total is
            // counted before duplicates are removed.
            if (emitted >= 8 || out.size >= 24) break
            val phraseLength = minOf(6, codePoints.size - end)
            if (phraseLength <= 0) continue
            val context = codePointsToString(codePoints, start, end)
            val phrase = codePointsToString(codePoints, end, end + phraseLength)
            if (context.isNotEmpty() && phrase.isNotEmpty() && phrase.length <= 18) { out.add(context to phrase); emitted++ }
        }
    }

    var index = 0
    while (index < text.length) {
        val codePoint = text.codePointAt(index)
        if (isHanCharacter(codePoint)) chunk.appendCodePoint(codePoint) else flush(chunk, result)
        index += Character.charCount(codePoint)
    }
    flush(chunk, result)
    // The same run repeated in the text would give identical pairs, and this keeps one of each.
    return result.distinct()
}

private fun codePointsToString(points: IntArray, from: Int, until: Int): String = buildString { for (i in from until until) appendCodePoint(points[i]) }

/** 取最后一段连续中文（跳过其后的非汉字）作为联想上下文。 */
internal fun associationHanTail(value: String): String {
    // Moves backwards past trailing non-Han code points. For "你好abc" it stops at index 2, and the
    // tail becomes "你好".
    var index = value.length
    while (index > 0) {
        val codePoint = value.codePointBefore(index)
        if (isHanCharacter(codePoint)) break
        index -= Character.charCount(codePoint)
    }
    // With no Han character anywhere, there is no context.
    if (index == 0) return ""
    return contiguousHanSuffix(value.substring(0, index), 48)
}

internal fun contiguousHanSuffix(text: String, maxUtf16Units: Int): String {
    // Limits the suffix to the last maxUtf16Units UTF-16 units.
    val minimumIndex = (text.length - maxUtf16Units).coerceAtLeast(0)
    var index = text.length
    while (index > minimumIndex) {
        val codePoint = text.codePointBefore(index)
        val nextIndex = index - Character.charCount(codePoint)
        // A surrogate pair that would cross the limit is left out instead of being split.
        if (nextIndex < minimumIndex || !isHanCharacter(codePoint)) break
        index = nextIndex
    }
    return text.substring(index)
}

/** CJK 统一表意文字及其扩展区、兼容表意文字区块。 */
internal fun isHanCharacter(codePoint: Int): Boolean =
    codePoint in 0x3400..0x4DBF ||
        codePoint in 0x4E00..0x9FFF ||
        codePoint in 0xF900..0xFAFF ||
        codePoint in 0x20000..0x2A6DF ||
        codePoint in 0x2A700..0x2B73F ||
        codePoint in 0x2B740..0x2B81F ||
        codePoint in 0x2B820..0x2CEAF ||
        codePoint in 0x2CEB0..0x2EBEF ||
        codePoint in 0x2EBF0..0x2EE5F ||
        codePoint in 0x2F800..0x2FA1F ||
        codePoint in 0x30000..0x3134F ||
        codePoint in 0x31350..0x323AF ||
        codePoint in 0x323B0..0x3347F
