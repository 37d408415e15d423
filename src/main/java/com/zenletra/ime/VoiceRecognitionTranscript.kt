/*
 * Builds one string from recognized speech pieces and adds a space only where the scripts on both
 * sides need one. segment appends to the committed text, while partial previews the same join
 * without storing it.
 */
package com.zenletra.ime

class VoiceRecognitionTranscript {
    var completed = ""
        private set

    fun partial(text: String, startsNewWord: Boolean? = null) = join(completed, text, startsNewWord)
    fun segment(text: String, startsNewWord: Boolean? = null): String {
        completed = join(completed, text, startsNewWord)
        return completed
    }

    private fun join(prefix: String, suffix: String, startsNewWord: Boolean?): String = when {
        prefix.isEmpty() -> suffix
        suffix.isEmpty() -> prefix
        prefix.last().isWhitespace() || suffix.first().isWhitespace() -> prefix + suffix
        // An explicit no-new-word hint always joins the pieces directly.
        startsNewWord == false -> prefix + suffix
        // With a new-word hint, Han text on both sides is joined directly, so "中" + "文" gives
        // "中文", while "hello" + "world" gives "hello world".
        startsNewWord == true -> if (isHan(lastBaseCodePoint(prefix)) &&
                isHan(suffix.codePointAt(0))
        ) prefix + suffix else "$prefix $suffix"
        // With no hint, Latin letters or digits on both sides get a space. Punctuation that
        // follows a Latin letter also gets one, so "yes," + "no" gives "yes, no".
        isLatinWordPart(lastBaseCodePoint(prefix)) &&
            isLatinWordPart(suffix.codePointAt(0)) -> "$prefix $suffix"
        ",!?;:".contains(prefix.last()) &&
            isLatinLetter(lastBaseCodePoint(prefix, prefix.length - 1)) &&
            isLatinLetter(suffix.codePointAt(0)) -> "$prefix $suffix"
        else -> prefix + suffix
    }
    private fun isHan(codePoint: Int) = codePoint >= 0 &&
        Character.UnicodeScript.of(codePoint) == Character.UnicodeScript.HAN
    private fun isLatinLetter(codePoint: Int) = codePoint >= 0 &&
        Character.isLetter(codePoint) &&
        Character.UnicodeScript.of(codePoint) == Character.UnicodeScript.LATIN
    private fun isLatinWordPart(codePoint: Int) =
        isLatinLetter(codePoint) || codePoint >= 0 && Character.isDigit(codePoint)
    /**
     * Steps back past combining marks to the base character, so an accented "é" counts as Latin.
     * It returns -1 when there is none, and every script check treats -1 as no match.
     */
    private fun lastBaseCodePoint(text: String, end: Int = text.length): Int {
        var index = end
        while (index > 0) {
            val codePoint = text.codePointBefore(index)
            val type = Character.getType(codePoint)
            if (type != Character.NON_SPACING_MARK.toInt() &&
                type != Character.COMBINING_SPACING_MARK.toInt() &&
                type != Character.ENCLOSING_MARK.toInt()
            ) return codePoint
            index -= Character.charCount(codePoint)
        }
        return -1
    }
}
