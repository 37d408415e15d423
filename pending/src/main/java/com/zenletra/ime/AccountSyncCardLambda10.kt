package com.zenletra.ime

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope

/**
 * Holds the card's state and scope so a click handler can be passed as a plain () -> Unit.
 */
internal class AccountSyncCardLambda10(
    private val email: MutableState<String>,
    private val codeSentEmail: MutableState<String>,
    private val account: AccountSync,
    private val password: MutableState<String>,
    private val resendSeconds: MutableIntState,
    private val serverMessage: MutableState<String>,
    private val status: MutableState<String>,
    private val scope: CoroutineScope,
    private val name: MutableState<String>,
    private val verificationCode: MutableState<String>,
) : () -> Unit {
    override fun invoke() {
        // Forwards every captured value unchanged to accountSyncCardLambda.
        accountSyncCardLambda(
            email,
            codeSentEmail,
            account,
            password,
            resendSeconds,
            serverMessage,
            status,
            scope,
            name,
            verificationCode,
        )
    }
}
