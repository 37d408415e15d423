/*
 * The four recovery outcomes for an update session, from none to replacing the old one.
 */
package com.zenletra.ime

enum class UpdateSessionRecovery {
    NONE,
    INTERRUPTED,
    KEEP_COMMITTED,
    REPLACE_OLD,
}
