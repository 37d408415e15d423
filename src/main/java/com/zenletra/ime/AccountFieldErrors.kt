/*
 * Holds one optional message per account form field; messages lists the present ones in field
 * order, and isEmpty means none failed.
 */
package com.zenletra.ime

data class AccountFieldErrors(
        val email: String? = null,
        val password: String? = null,
        val name: String? = null,
        val code: String? = null,
) {
    val messages: List<String> = listOfNotNull(email, password, name, code)
    fun isEmpty(): Boolean = messages.isEmpty()
}
