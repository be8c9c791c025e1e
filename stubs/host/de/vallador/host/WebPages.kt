// Host side (test scope): what a device's WebView engine does around the app's pages, which
// Robolectric's WebView neither loads nor runs. It finds the WebViews the app shows and what the app
// asked them to load, reports a page load to the app's own clients the way the engine does
// (started, progress, history, finished) or a link the page follows, and fetches a page from the backend stand-in with the
// cookies the app put into the CookieManager for it, as the engine would send them.
package de.vallador.host

import android.net.Uri
import android.view.View
import android.view.ViewGroup
import android.webkit.CookieManager
import android.webkit.WebResourceRequest
import android.webkit.WebView
import org.robolectric.Shadows.shadowOf
import java.net.HttpURLConnection
import java.net.URL

object WebPages {

    /** The root views of the app's windows (the activity, dialogs, sheets), top window last. */
    fun windows(): List<View> {
        val global = Class.forName("android.view.WindowManagerGlobal")
        val instance = global.getMethod("getInstance").invoke(null)
        return (global.getDeclaredField("mViews").apply { isAccessible = true }.get(instance) as List<*>).filterIsInstance<View>()
    }

    /** The WebViews under [roots] (by default the app's windows, top window last), each in layout order. */
    fun webViews(roots: List<View> = windows()): List<WebView> {
        fun walk(view: View): List<WebView> = when (view) {
            is WebView -> listOf(view)
            is ViewGroup -> (0 until view.childCount).flatMap { walk(view.getChildAt(it)) }
            else -> emptyList()
        }
        return roots.flatMap(::walk)
    }

    /** What the app last asked [view] to load. */
    fun loadedUrl(view: WebView): String? = shadowOf(view).lastLoadedUrl

    /** The page at [url] loaded into [view], as the engine reports it to the app's clients. */
    fun pageLoad(view: WebView, url: String = loadedUrl(view)!!) {
        val shadow = shadowOf(view)
        shadow.pushEntryToHistory(url)
        shadow.webViewClient.onPageStarted(view, url, null)
        shadow.webChromeClient?.onProgressChanged(view, 100)
        shadow.webViewClient.doUpdateVisitedHistory(view, url, false)
        shadow.webViewClient.onPageFinished(view, url)
    }

    /**
     * The page follows a link to [url], or the server redirects to it: what the app's client answers
     * (true: the app handles it, not the WebView).
     */
    fun follow(view: WebView, url: String, redirect: Boolean = false): Boolean =
        shadowOf(view).webViewClient.shouldOverrideUrlLoading(view, object : WebResourceRequest {
            override fun getUrl(): Uri = Uri.parse(url)
            override fun isForMainFrame() = true
            override fun isRedirect() = redirect
            override fun hasGesture() = !redirect
            override fun getMethod() = "GET"
            override fun getRequestHeaders(): Map<String, String> = emptyMap()
        })

    /** The script the app last ran in [view]'s page. */
    fun lastScript(view: WebView): String? = shadowOf(view).lastEvaluatedJavascript

    /** The page at [url] fetched with the cookies the CookieManager holds for it: status and body. */
    fun fetch(url: String): Pair<Int, String> {
        val connection = URL(url).openConnection() as HttpURLConnection
        // Unlike a WebView, which follows a redirect itself, this returns a 3xx answer as its own
        // status and body.
        connection.instanceFollowRedirects = false
        CookieManager.getInstance().getCookie(url)?.let { connection.setRequestProperty("Cookie", it) }
        return try {
            val status = connection.responseCode
            val body = (if (status < 400) connection.inputStream else connection.errorStream)
                ?.use { it.readBytes().toString(Charsets.UTF_8) }.orEmpty()
            status to body
        } finally {
            connection.disconnect()
        }
    }
}
