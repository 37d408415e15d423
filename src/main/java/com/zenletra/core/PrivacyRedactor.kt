/*
 * Swaps secrets, eleven-digit numbers starting 13 to 19, and email addresses for placeholder tags;
 * isSensitive checks only secrets.
 */
package com.zenletra.core

object PrivacyRedactor {
    private val secrets = Regex(
        """(?i)(sk-[a-z0-9_-]{12,}|(?:api[_ -]?key|password|token)\s*[:=]\s*\S+|bearer\s+\S+|eyJ[a-z0-9_-]{20,})""",
    )
    private val phones = Regex("""(?<!\d)1[3-9]\d(?:[- ]?\d{4}){2}(?!\d)""")
    private val emails = Regex("""[A-Za-z0-9._%+-]+@[A-Za-z0-9.-]+\.[A-Za-z]{2,}""")

    fun redact(input: String): String = input
        .replace(secrets, "[SECRET]")
        .replace(phones, "[PHONE]")
        .replace(emails, "[EMAIL]")

    fun isSensitive(input: String): Boolean = secrets.containsMatchIn(input)
}
