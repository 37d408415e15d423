package com.zenletra.ime

class PinyinEngine {
    /**
     * labelValues holds about 64 KiB by estimate, e.g. reading "ni" with one value "你" weighs 4 +
     * 192 + 50 = 246 bytes.
     */
    private class CompositionQuery(val history: String, val scorer: CompositionTransitionScorer) {
        val readings = HashMap<String, List<PinyinReadingMatcher.Match>>()
        // Weighs each cache entry by an estimate of its memory footprint in bytes.
        val labelValues = EstimatedByteLruCache<String, List<String>>(64 * 1024L) { reading, values ->
            reading.length * 2L + 192L + values.sumOf { it.length * 2L + 48L }
        }
    }
    private data class ContextEvidence(
        val values: List<String>,
        val confirmed: List<String>,
        val hits: List<AssociationHit> = emptyList(),
    )

    internal data class LookupIndex(
        val readingPool: Array<String>,
        val compact: Map<String, IntArray>,
        val initials: Map<String, IntArray>,
        val readings: PinyinReadingMatcher,
        val t9: Map<String, IntArray>,
        val compactLengths: List<Int>,
        val sortedCompact: List<String>,
        val shortPrefixes: Map<String, IntArray>,
    ) {
        fun words(posting: IntArray): List<String> = readingPostingView(readingPool, posting)
    }

    internal class StaticDictionary(
        val snapshot: PinyinLexicon,
        val phraseCount: Int,
        val index: LookupIndex,
        val labels: Map<String, String>,
        val weights: Map<String, Double>,
    ) {
        /**
         * Volatile so the unlocked read sees a fully built map.
         */
        @Volatile private var continuationIndex: Map<String, List<String>>? = null

        /**
         * A precompiled index built for this snapshot wins; otherwise the cached map is returned,
         * and only a missing one is built under the lock.
         */
        fun continuations(): Map<String, List<String>> = snapshot.precompiledContinuations?.forSnapshot(snapshot)
            ?: continuationIndex ?: synchronized(this) {
                // Rechecked inside the lock so racing callers build once; only the first
                // phraseCount pool readings are scanned.
                continuationIndex ?: buildContinuationIndex(
                    index.readingPool.asSequence()
                        .take(phraseCount)
                        .flatMap { reading ->
                            ((snapshot.bundledPhrases[reading].orEmpty() +
                                snapshot.everydayPinyinPhrases[reading].orEmpty() +
                                snapshot.phraseLexicon[reading].orEmpty() +
                                listOfNotNull(snapshot.syllables[reading]) +
                                snapshot.commonHomophones[reading].orEmpty()).asSequence())
                        },
                )
                    .also { continuationIndex = it }
            }

        fun releaseContinuations() {
            // Waits for any build in progress; the next call rebuilds unless precompiled
            // continuations apply.
            synchronized(this) { continuationIndex = null }
        }
    }

    internal data class T9Match(
        val key: String,
        val label: String,
        val consumed: Int,
        val tier: Int,
    )
}
