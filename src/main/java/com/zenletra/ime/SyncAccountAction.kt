/*
 * Runs the account's sync with no argument and suspends until it completes.
 */
package com.zenletra.ime

private class SyncAccountAction(
    private val account: AccountSync,
) {
    suspend operator fun invoke() {
        account.sync()
    }
}
