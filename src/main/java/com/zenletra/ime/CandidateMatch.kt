package com.zenletra.ime

/**
 * How a candidate matches its reading; declaration order is rank order, exact first.
 */
enum class CandidateMatch { EXACT, DECODED, COMPLETION }
