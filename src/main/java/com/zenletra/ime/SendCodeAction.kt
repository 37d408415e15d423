/*
 * Requests a registration code for the entered email, then records the trimmed address, starts a
 * 60-second resend countdown, clears any server message and sets a sent status.
 */
package com.zenletra.ime

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState

private class SendCodeAction(
    private val account: AccountSync,
    private val email: MutableState<String>,
    private val codeSentEmail: MutableState<String>,
    private val resendSeconds: MutableIntState,
    private val serverMessage: MutableState<String>,
    private val status: MutableState<String>,
) {
    suspend operator fun invoke() {
        // If this call throws, none of the state assignments below runs.
        account.sendRegistrationCode(email.value)
        codeSentEmail.value = email.value.trim()
        resendSeconds.intValue = 60
        serverMessage.value = ""
        status.value = "验证码已发送"
    }
}
