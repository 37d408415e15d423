/*
 * Logs in or registers, depending on the register flag, with the current form values, then wipes
 * the password and verification code.
 */
package com.zenletra.ime

import androidx.compose.runtime.MutableState

private class SubmitAction(
    private val account: AccountSync,
    private val email: MutableState<String>,
    private val password: MutableState<String>,
    private val name: MutableState<String>,
    private val register: MutableState<Boolean>,
    private val verificationCode: MutableState<String>,
) {
    suspend operator fun invoke() {
        account.authenticate(email.value, password.value, name.value, register.value, verificationCode.value)
        // Reached only when authenticate returns normally, so a failure keeps the typed entries
        // for a retry.
        password.value = ""
        verificationCode.value = ""
    }
}
