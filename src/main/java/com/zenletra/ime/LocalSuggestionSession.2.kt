package com.zenletra.ime

/**
 * Keeps the first three local entries ahead of generated ones and the rest after; duplicates keep
 * their earliest place; at most 24 returned.
 */
internal fun mergeLocalAssociations(
    local: List<String>,
    generated: List<String>
): List<String> = (local.take(3) + generated + local.drop(3)).distinct().take(24)
