/*
 * Shows the password validation message from formErrors only after the form is submitted or the
 * password field is touched, and only when that message is non-null.
 */
package com.zenletra.ime

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

private class PasswordErrorText(
    private val formErrors: AccountFieldErrors,
    private val submitted: MutableState<Boolean>,
    private val passwordTouched: MutableState<Boolean>,
) {
    @Composable
    operator fun invoke() {
        val passwordError = formErrors.password
        if ((submitted.value || passwordTouched.value) && passwordError != null) {
            Text(passwordError)
        }
    }
}
