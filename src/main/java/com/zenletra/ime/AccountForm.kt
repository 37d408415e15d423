/*
 * Checks login and registration input on the device and returns one Chinese message per failing
 * field. Name and code are checked only when registering.
 */
package com.zenletra.ime

internal fun looksLikeEmail(value: String): Boolean {
    val email = value.trim()
    val at = email.indexOf('@')
    // Rejects a leading '@', more than one '@', and any space or newline.
    if (at <= 0 || at != email.lastIndexOf('@') || ' ' in email || '\n' in email) return false
    val domain = email.substring(at + 1)
    val dot = domain.lastIndexOf('.')
    return dot > 0 && dot < domain.lastIndex
}

internal fun validateAccountForm(
        register: Boolean,
        email: String,
        password: String,
        name: String,
        code: String,
): AccountFieldErrors {
    val emailError = when {
        email.isBlank() -> "请填写邮箱"
        !looksLikeEmail(email) -> "请输入有效邮箱，例如 name@example.com"
        else -> null
    }
    val passwordError = when {
        password.isEmpty() -> "请填写密码"
        password.length < 8 -> "密码至少 8 位"
        else -> null
    }
    val nameError = if (register && name.trim().isEmpty()) "请填写昵称" else null
    // The code must be exactly six ASCII digits, so "12345a" and "1234567" both fail.
    val codeError = if (register && (code.length != 6 || !code.all { it in '0'..'9' })) "请输入 6 位邮箱验证码" else null
    return AccountFieldErrors(emailError, passwordError, nameError, codeError)
}
