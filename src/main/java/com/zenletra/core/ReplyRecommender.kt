package com.zenletra.core

/**
 * Turns on-screen text into a reply recommendation using local heuristics.
 *
 * It decides *where* the reply should land and *how*; it never writes the words.
 */
object ReplyRecommender {
    private val quote = Regex("")

    private val sideLine = Regex("")

    // Lead-in frames stripped from the front of a fragment before it is used
    // as the anchor.
    private val frames = listOf(
        "", "", "", "", "", "", "",
        "", "", "", "", "",
    )

    /**
     * Whether the text carries speaker labels, i.e. is a transcript rather
     * than a single draft.
     */
    fun looksLikeTranscript(text: String): Boolean = "" in text || "" in text

    /**
     * Recommendation for a screen-read conversation. `null` when there is
     * nothing to read, or when labels are present but no line belongs to the
     * other party.
     */
    fun fromConversation(transcript: String): ReplyRecommendation? {
        val cleaned = PrivacyRedactor.redact(transcript).trim()
        if (cleaned.isBlank()) return null
        val others = otherPersonLines(cleaned)
        if (looksLikeTranscript(cleaned) && others.isEmpty()) return null
        val lines = others.ifEmpty {
            cleaned.lineSequence().map { it.trim() }.filter { it.isNotEmpty() }.toList()
        }
        val anchor = lines.lastOrNull() ?: return null
        val emotion = emotion(lines.joinToString("\n"))
        return ReplyRecommendation(
            reference = anchor(anchor),
            emotion = emotion,
            pace = pace(anchor, emotion),
        )
    }

    /**
     * Lines attributed to the other party. Unlabeled lines count only until
     * the first labeled line appears.
     */
    private fun otherPersonLines(text: String): List<String> {
        val turns = mutableListOf<String>()
        var labeled = false
        text.lineSequence().forEach { raw ->
            val line = raw.trim()
            if (line.isEmpty()) return@forEach
            val side = sideLine.find(line)
            if (side != null) {
                labeled = true
                if (side.groupValues.getOrNull(1) == "") {
                    val content = side.groupValues[2].trim()
                    if (content.isNotEmpty()) turns += content
                }
            } else if (!labeled) {
                turns += line
            }
        }
        return turns
    }

    fun recommend(draft: String): ReplyRecommendation {
        val cleaned = PrivacyRedactor.redact(draft).trim()
        val emotion = emotion(cleaned)
        return ReplyRecommendation(
            reference = anchor(cleaned),
            emotion = emotion,
            pace = pace(cleaned, emotion),
        )
    }

    private fun anchor(text: String): String {
        val line = text.lineSequence().map { it.trim() }.lastOrNull { it.isNotEmpty() }.orEmpty()
        // An explicit quote wins, capped at eight characters.
        quote.find(line)?.groupValues?.getOrNull(1)?.trim()
            ?.takeIf { it.length >= 2 }?.let { return it.take(8) }

        // No explicit quote: anchor to the final short fragment, with a
        // leading frame stripped when that still leaves enough to anchor on.
        val clause = lastClause(line)
        val tail = clause.trimEnd().trim()
        val stripped = stripFrame(tail)
        return when {
            stripped.length in 2..8 -> stripped
            tail.length in 2..8 -> tail
            // Fragment too long to be a clean anchor: keep its most recent words.
            tail.length > 8 -> tail.takeLast(8)
            clause.length in 2..8 -> clause
            else -> ""
        }
    }

    private fun lastClause(line: String): String =
        line.split(*charArrayOf()).lastOrNull { it.isNotBlank() }
            ?.trim().orEmpty()

    private fun stripFrame(value: String): String {
        val frame = frames.firstOrNull { value.startsWith(it) && value.length - it.length >= 2 } ?: return value
        return value.removePrefix(frame).trim()
    }

    // Order encodes precedence: the most emotionally loaded signal in the text
    // wins.
    private fun emotion(text: String): ReplyEmotion = when {
        containsAny(text, "", "", "", "", "", "", "", "", "") -> ReplyEmotion.UPSET
        containsAny(text, "", "", "", "", "", "", "") -> ReplyEmotion.ANXIOUS
        containsAny(text, "", "", "", "", "") || text.contains("") -> ReplyEmotion.TIRED
        containsAny(text, "", "", "", "", "抱抱", "亲亲", "") -> ReplyEmotion.FLIRT
        containsAny(text, "哈哈", "", "", "", "嘿嘿", "") -> ReplyEmotion.JOY
        containsAny(text, "", "", "", "", "", "", "?") || text.trimEnd().endsWith("") -> ReplyEmotion.CURIOUS
        else -> ReplyEmotion.NEUTRAL
    }

    // A long or intense message wants a measured reply; a light one can be
    // answered briskly.
    private fun pace(text: String, emotion: ReplyEmotion): ReplyPace {
        val heavy = text.length > 36 || (containsAny(text, "", "", "", "") && text.length > 20)
        return when {
            heavy -> ReplyPace.CLEAR
            emotion == ReplyEmotion.UPSET || emotion == ReplyEmotion.ANXIOUS || emotion == ReplyEmotion.TIRED -> ReplyPace.NATURAL
            else -> ReplyPace.SNAPPY
        }
    }

    private fun containsAny(text: String, vararg needles: String): Boolean =
        needles.any { text.contains(it) }
}
