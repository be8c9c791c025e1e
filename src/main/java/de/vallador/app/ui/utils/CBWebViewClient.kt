/*
 * Acts as the WebView client that turns page events into caller callbacks: URL changes,
 * page-finished with an error flag, load errors, login and logout. Navigation requests are checked
 * for uid/hash path segments and logout paths, and tel and mailto links go to a system chooser
 * instead of loading. hasErrorOccurred carries an error from onReceivedError to the next
 * onPageFinished, which reports it and resets it. With hideContentUntilLoaded, onPageStarted hides
 * the view, and onPageFinished shows it again once progress reaches 100, directly or after a
 * matching post-load script.
 */
package de.vallador.app.ui.utils

import android.content.Intent
import android.graphics.Bitmap
import android.net.ParseException
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebView

import androidx.core.net.toUri

import de.vallador.app.R
import de.vallador.app.ui.utils.model.JavaScriptData
import de.vallador.app.utils.JSLoader
import de.vallador.app.ui.webcontent.AccompanistWebViewClient

import io.github.aakira.napier.Napier

class CBWebViewClient(
    private val  onLogoutInvoked: () -> Unit,
    private val  onUrlUpdated: (String) -> Unit,
    private val  onReceivedError: (Int?) -> Unit = {},
    private val  onPageLoaded: (String?, Boolean) -> Unit = { _, _ ->},
    private val  postLoadJS: List<JavaScriptData>?,
    private val  hideContentUntilLoaded: Boolean = false,
    private val getProgress: () -> Int,
    private val  clearHistory: Boolean = false,
    private val  onLoginInvoked: (String, String) -> Unit = { _, _ -> },
) : AccompanistWebViewClient() {

    // Set only for errors on URLs that are not excluded, and cleared by the next onPageFinished,
    // so an error is reported for one page load only.
    private var hasErrorOccurred: Boolean = false

    // Becomes true after the first history update, so with clearHistory only the first update
    // wipes the back stack and later navigations stay in it.
    private var hasUpdated: Boolean = false

    override fun doUpdateVisitedHistory(view: WebView, url : String?, isReload: Boolean) {
        super.doUpdateVisitedHistory(view, url, isReload)
        if (clearHistory && !hasUpdated) {
            view.clearHistory()
        }
        hasUpdated = true
    }


    override fun shouldOverrideUrlLoading(view: WebView?, request: WebResourceRequest?): Boolean {
        val currentUrl = request?.getUrl()?.toString()
        val (uid, hash) = extractUidAndHash(currentUrl ?: "")
        if (uid != null && hash != null) {
            // A uid/hash URL that also contains "logout" triggers no login.
            if (currentUrl == null || !currentUrl.contains("logout")) {
                onLoginInvoked(uid, hash)
            }
        }

        val context = view?.context
        // This is a substring test, so "/logout" anywhere in the URL, including the query, counts;
        // the load itself still goes ahead unless the scheme is tel or mailto.
        if (currentUrl != null && currentUrl.contains("/logout")) {
            onLogoutInvoked()
        }
        if(request?.url?.scheme == "tel") {
            val intent = Intent()
            intent.action = Intent.ACTION_DIAL
            intent.data = currentUrl?.toUri()
            context?.startActivity(
                        Intent.createChooser(
                            intent,
                            context
                                .getString(R.string.android_website_dialprompt_headline)
                        )
                    )
            // Returning true stops the WebView from loading the link, because the dialer handles
            // it.
            return true
        } else if (request?.url?.scheme == "mailto") {
            // Only android.net.ParseException is caught; the link is consumed by returning true
            // either way.
            try {
                val intent = Intent(Intent.ACTION_SENDTO)
                intent.data = currentUrl?.toUri()
                context?.startActivity(Intent.createChooser(intent, "Mail"))
            } catch (e: ParseException) {
                Napier.e("Invalid mailto: URL $currentUrl", e)
            }
            return true
        }
        // All other schemes go to the base client.
        return super.shouldOverrideUrlLoading(view, request)
    }

    override fun onPageStarted(view: WebView, url: String?, favicon: Bitmap?) {
        super.onPageStarted(view, url, favicon)
        onUrlUpdated(url ?: "")
        if(hideContentUntilLoaded) {
            // The view stays invisible until onPageFinished or a script callback sets alpha back
            // to 1.
            view.alpha = 0f
        }
    }

    override fun onPageFinished(view: WebView, url: String?) {
        super.onPageFinished(view, url)

        Napier.d("Page finished loading: $url")

        onPageLoaded(url, hasErrorOccurred)
        hasErrorOccurred = false

        val progress = getProgress()
        Napier.d {"Progress: $progress"}

        // Below 100 no script runs and a hidden view stays hidden until a later onPageFinished
        // sees 100.
        if(progress == 100) {
            Napier.d {"Execute JS if any"}
            // Entries are checked in order. An entry that matches neither the page URL nor an
            // /account/id/ page reveals the content, and the later entries are still examined.
            postLoadJS?.forEachIndexed { index, javaScriptData ->
                if (url?.replace("/?", "?") == javaScriptData.url ||
                    normalizeUrl(url) == normalizeUrl(javaScriptData.url)) {
                    Napier.d { "Execute JS $index for url: ${javaScriptData.url}" }
                    // Alpha is restored in the result callback, so the content appears only after
                    // the script has run.
                    view.evaluateJavascript(javaScriptData.jsScript) {
                        if(hideContentUntilLoaded) {
                            view.alpha = 1f
                        }
                    }
                } else if (url?.contains("/account/id/") == true) {
                    // The settings script from JSLoader runs again for every entry that does not
                    // match the page URL.
                    Napier.d { "Execute JS $index for url: $url" }
                    view.evaluateJavascript(JSLoader.loadJS(view.context, JSBridge.JS_SETTINGS_FILE_SCRIPT)) {
                        if(hideContentUntilLoaded) {
                            view.alpha = 1f
                        }
                    }
                } else {
                    if (hideContentUntilLoaded) {
                        view.alpha = 1f
                    }
                    // Acts as continue: only the current entry is skipped.
                    return@forEachIndexed
                }
            }

            // When any entry exists, showing the view is left to the loop and its callbacks; the
            // fallback below covers a null or empty list.
            if(postLoadJS?.isNotEmpty() == true) {
                return
            }

            if(hideContentUntilLoaded) {
                view.alpha = 1f
            }
        }
    }

    override fun onReceivedError(
        view: WebView,
        request: WebResourceRequest?,
        error: WebResourceError?
    ) {
        super.onReceivedError(view, request, error)

        // A null request gives the string "null", which matches no exclusion, so the error is
        // still handled.
        val url = request?.url.toString()
        if (isExcludedUrl(url)) {
            Napier.i("URL matches excluded pattern: $url, skipping error handling.")
            return
        }

        Napier.e("Error loading URL: ${request?.url} ${error?.errorCode} ${error?.description}" )
        hasErrorOccurred = true
        onReceivedError(error?.errorCode)

    }

    /**
     * Checks if the given URL matches any of the excluded patterns.
     * Excluded patterns include static resources, text assets, and images.
     */
    private fun isExcludedUrl(url: String): Boolean {
        val staticRegex = Regex("^https?://static\\..*")
        val textRegex = Regex("^https?://text\\..*")
        val imageRegex = Regex("^https?://img\\d*+\\.\\w+\\.\\w+.*")

        return staticRegex.matches(url) ||
                textRegex.matches(url) ||
                imageRegex.matches(url)
    }

    private fun extractUidAndHash(url: String): Pair<String?, String?> {
        // The greedy leading .* picks the last /uid/…/hash/… pair in the URL.
        val regex = Regex(".*/uid/([^/]+)/hash/([^/]+).*")
        val matchResult = regex.find(url)

        val uid = matchResult?.groups?.get(1)?.value
        val hash = matchResult?.groups?.get(2)?.value

        return Pair(uid, hash)
    }

    private fun removeLangParam(url: String?): String? {
        if (url == null) return null
        val uri = url.toUri()
        // Rebuilds the query with every parameter except all "lang" values, keeping the others and
        // any repeated values in order.
        val builder = uri.buildUpon().clearQuery()
        for (name in uri.queryParameterNames) {
            if (name != "lang") {
                uri.getQueryParameters(name).forEach { value ->
                    builder.appendQueryParameter(name, value)
                }
            }
        }
        return builder.build().toString()
    }

    private fun normalizeUrl(url: String?): String? {
        return removeLangParam(url)?.removeSuffix("/")
    }
}
