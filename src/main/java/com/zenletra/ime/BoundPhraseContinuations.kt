package com.zenletra.ime

/**
 * Phrase continuations precompiled into the lexicon file. They hold only for the phrase sections
 * they were bound to: a lexicon with other sections, even a copy with replaced ones, gets null.
 */
class BoundPhraseContinuations private constructor(
    private val version: Long,
    private val sources: List<Any>,
    private val continuations: Map<String, List<String>>,
) {
    fun forSnapshot(snapshot: PinyinLexicon): Map<String, List<String>>? =
        continuations.takeIf {
            snapshot.version == version &&
                phraseSources(snapshot).zip(sources).all { (current, bound) -> current === bound }
        }

    companion object {
        fun bind(lexicon: PinyinLexicon, continuations: Map<String, List<String>>) =
            BoundPhraseContinuations(lexicon.version, phraseSources(lexicon), continuations)

        // The sections a continuation index is built from.
        private fun phraseSources(lexicon: PinyinLexicon): List<Any> = listOf(
            lexicon.bundledPhrases,
            lexicon.everydayPinyinPhrases,
            lexicon.phraseLexicon,
            lexicon.syllables,
            lexicon.commonHomophones,
        )
    }
}
