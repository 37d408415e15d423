/*
 * Runs the account's sync with the "cloud" argument and suspends until it completes.
 */
package com.zenletra.ime

private class SyncCloudAction(
    private val account: AccountSync,
) {
    suspend operator fun invoke() {
        account.sync("cloud")
    }
}
