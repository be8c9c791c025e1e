/*
 * Watches WebView navigation for login and logout URLs. A URL with uid and hash path segments
 * calls onLoginInvoked, unless it contains "logout". A URL containing "/logout" calls
 * onLogoutInvoked. Each page start reports its URL, and if hideContentUntilLoaded is set, it also
 * makes the view fully transparent.
 */
package de.vallador.app.ui.utils

import android.graphics.Bitmap
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.webkit.WebViewClient

class SamlWebViewClient(
    private val onLogoutInvoked: () -> Unit,
    private val onUrlUpdated: (String) -> Unit,
    private val hideContentUntilLoaded: Boolean = false,
    private val onLoginInvoked: (String, String) -> Unit = { _, _ -> }
) : WebViewClient() {
    override fun shouldOverrideUrlLoading(view: WebView?, request: WebResourceRequest?): Boolean {
        val newUrl = request?.url?.toString()
        val (uid, hash) = extractUidAndHash(newUrl ?: "")
        // The check is on "logout" without a slash, while the logout callback needs "/logout", so
        // such URLs never count as logins.
        if (uid != null && hash != null && newUrl?.contains("logout") != true) {
            onLoginInvoked(uid, hash)
        }
        if (newUrl?.contains("/logout") == true) {
            onLogoutInvoked()
        }
        // The decision is left to WebViewClient, so the callbacks only observe navigation.
        return super.shouldOverrideUrlLoading(view, request)
    }

    override fun onPageStarted(view: WebView, url: String?, favicon: Bitmap?) {
        super.onPageStarted(view, url, favicon)
        onUrlUpdated(url ?: "")
        if (hideContentUntilLoaded) {
            view.alpha = 0f
        }
    }

    /**
     * Returns the uid and hash path segments of the given URL, or nulls if they are absent.
     */
    private fun extractUidAndHash(url: String): Pair<String?, String?> {
        // Each capture stops at the next slash, so ".../uid/42/hash/abc/x" yields ("42", "abc").
        val regex = ".*/uid/([^/]+)/hash/([^/]+).*".toRegex()
        val matchResult = regex.find(url)

        val uid = matchResult?.groups?.get(1)?.value
        val hash = matchResult?.groups?.get(2)?.value

        return Pair(uid, hash)
    }
}
