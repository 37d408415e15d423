package com.zenletra.ime

/**
 * Durable home of candidate choice statistics, one list per namespace.
 */
interface CandidateStatisticsStore {
    /**
     * Null when the namespace was never written. CandidatePreferenceMemory treats any exception as
     * a failed load.
     */
    fun load(namespace: String): List<CandidateChoiceStatistic>?

    /**
     * By default the legacy copy is always kept.
     */
    fun permitsLegacyRemoval(namespace: String) = false

    fun save(namespace: String, choices: List<CandidateChoiceStatistic>)
}
