/*
 * Declares the cookie-header and user-agent builders that the shared HTTP code depends on.
 */
package de.vallador.shared

interface KmmHttpFunctionsProvider {

    fun getXAppVersionCookie(url: String): String

    fun getXRequestedWithCookie(url: String): String

    fun getXRequestedWithCookie(url: String, value: String): String

    fun getUserAgent(): String
}
