/*
 * Runs the account's sync with the "local" argument and suspends until it completes.
 */
package com.zenletra.ime

private class SyncLocalAction(
    private val account: AccountSync,
) {
    suspend operator fun invoke() {
        account.sync("local")
    }
}
