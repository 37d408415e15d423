/*
 * Exception carrying a numeric status beside its message; AccountSync raises it with HTTP codes.
 */
package com.zenletra.ime

class AccountApiError(val status: Int, message: String) : Exception(message)
