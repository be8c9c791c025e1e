package de.vallador.shared.data

import android.webkit.CookieManager
import android.webkit.ValueCallback
import kotlin.coroutines.resume
import kotlin.coroutines.suspendCoroutine

class KMMCookieManager {
    fun getCookie(url: String, name: String): String? {
        // Get cookie from WebView CookieManager
        val cookieString = CookieManager.getInstance().getCookie(url) ?: return null
        // Returns null when the URL has no cookies or no pair carries this name.
        return parseCookie(cookieString, name)
    }

    private fun parseCookie(cookieString: String, name: String): String? {
        val cookies = cookieString.split("; ")
        for (cookie in cookies) {
            // Split at the first '=' only: a value may hold '=' itself, e.g. base64 padding.
            val keyValue = cookie.split("=", limit = 2)
            // The first pair whose trimmed name equals the given name wins; e.g. "a=1; sid=xyz"
            // with name "sid" gives "xyz".
            if (keyValue.size == 2 && keyValue[0].trim() == name) {
                return keyValue[1].trim()
            }
        }
        return null
    }

    suspend fun storeCookie(url: String, cookie: String) {
        // Suspends until the CookieManager callback fires; its Boolean result is ignored, so this
        // also returns when the cookie was not stored.
        suspendCoroutine<Unit> { continuation ->
            // Store cookie in WebView CookieManager
            CookieManager.getInstance()
                .setCookie(url, cookie, ValueCallback<Boolean> { continuation.resume(Unit) })
        }
    }

    suspend fun removeAllCookies() {
        suspendCoroutine<Unit> { continuation ->
            // Remove all cookies from WebView CookieManager
            CookieManager.getInstance()
                .removeAllCookies(ValueCallback<Boolean> { continuation.resume(Unit) })
        }
    }
}
