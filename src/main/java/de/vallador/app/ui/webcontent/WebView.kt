/*
 * Hosts an Android WebView inside Compose and ties it to observable state. The composable creates
 * the view once and stores it in WebViewState. That write starts the effects that feed the view
 * its HTML content and the requests queued in WebViewNavigator. The client and chrome client
 * report page start, finish, progress and history changes back into the same state and navigator,
 * which the composable reads for back handling. When the view is released, its history is saved
 * into the state as a Bundle, and webStateSaver carries that Bundle across saved instance state.
 */
package de.vallador.app.ui.webcontent

import android.annotation.SuppressLint
import android.graphics.Bitmap
import android.os.Bundle
import android.view.MotionEvent
import android.view.ViewGroup
import android.webkit.WebChromeClient
import android.webkit.WebView
import android.webkit.WebViewClient
import androidx.activity.compose.BackHandler
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.Saver
import androidx.compose.runtime.saveable.mapSaver
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshotFlow
import androidx.compose.ui.Modifier
import androidx.compose.ui.viewinterop.AndroidView
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.launch

/**
 * An Android [WebView] in Compose. Its page, loading flag and saved history live in [state]; pages
 * are loaded, reloaded and left through [navigator].
 *
 * @param captureBackPresses Whether the system back press goes back in the page history while
 * there is one.
 * @param onCreated Called once with the new WebView, before anything is loaded into it.
 * @param client Gets the page callbacks; it keeps [state] and [navigator] up to date.
 * @param chromeClient Gets the progress and title callbacks.
 * @param forceTouchEvent Whether the WebView keeps its touch gestures from scrolling parents
 * (e.g. a sheet or a scrolling column around it).
 */
@SuppressLint("ClickableViewAccessibility")
@Composable
fun WebView(
    state: WebViewState,
    modifier: Modifier = Modifier,
    captureBackPresses: Boolean = true,
    navigator: WebViewNavigator = rememberWebViewNavigator(),
    onCreated: (WebView) -> Unit = {},
    client: AccompanistWebViewClient = remember { AccompanistWebViewClient() },
    chromeClient: AccompanistWebChromeClient = remember { AccompanistWebChromeClient() },
    forceTouchEvent: Boolean = false,
) {
    // Reading this snapshot property subscribes the composable, so it recomposes once the factory
    // below stores the new view, and the effects can then start.
    val webView = state.webView

    // The handler is enabled only while both conditions hold; otherwise the back press goes on to
    // the next handler, e.g. one that closes the screen.
    BackHandler(captureBackPresses && navigator.canGoBack) {
        navigator.navigateBack()
    }

    // Until the view exists nothing collects navigator requests; they stay buffered in the
    // navigator's channel.
    webView?.let { view ->
        LaunchedEffect(view, navigator) {
            // This keeps collecting until the view or navigator changes or the composable leaves;
            // a new key pair restarts collection on the new view.
            navigator.handleNavigationEvents(view)
        }
        LaunchedEffect(view, state) {
            // snapshotFlow emits the current content first and afterwards only values unequal to
            // the last one, so reassigning an equal Data does not reload the page.
            snapshotFlow { state.content }.collect { content ->
                when (content) {
                    is WebContent.Data -> view.loadDataWithBaseURL(
                        content.baseUrl,
                        content.data,
                        content.mimeType,
                        content.encoding,
                        content.historyUrl,
                    )

                    // Loading is left to navigator.loadUrl, and history comes from the restored
                    // viewState.
                    WebContent.NavigatorOnly -> Unit
                }
            }
        }
    }

    // These are assigned on every composition, before the factory runs, so the lateinit fields are
    // set by the time the WebView starts calling back.
    client.state = state
    client.navigator = navigator
    chromeClient.state = state

    AndroidView(
        factory = { context ->
            WebView(context).apply {
                onCreated(this)
                layoutParams = ViewGroup.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.MATCH_PARENT,
                )
                // Restores the history saved in onRelease or by webStateSaver before any content
                // or navigation reaches the view.
                state.viewState?.let { restoreState(it) }
                webChromeClient = chromeClient
                webViewClient = client
                if (forceTouchEvent) {
                    // Returning false leaves the event to the WebView itself; the listener only
                    // asks the parent not to intercept the rest of the gesture.
                    setOnTouchListener { view, event ->
                        if (event.action == MotionEvent.ACTION_DOWN || event.action == MotionEvent.ACTION_MOVE) {
                            view.parent?.requestDisallowInterceptTouchEvent(true)
                        }
                        false
                    }
                }
            }.also { state.webView = it }
        },
        modifier = modifier,
        onRelease = { view ->
            // Keeps the history, so the page comes back where it was when the view is created again.
            state.viewState = Bundle().also { view.saveState(it) }
        },
    )
}

/**
 * What a [WebViewState] shows: HTML given as a string, or whatever its [WebViewNavigator] loads.
 */
sealed class WebContent {
    /**
     * encoding defaults to utf-8; a null baseUrl, mimeType or historyUrl is passed as null to
     * loadDataWithBaseURL.
     */
    data class Data(
        val data: String,
        val baseUrl: String? = null,
        val encoding: String = "utf-8",
        val mimeType: String? = null,
        val historyUrl: String? = null,
    ) : WebContent()

    /** Nothing is loaded by the state itself: pages come from [WebViewNavigator.loadUrl]. */
    data object NavigatorOnly : WebContent()
}

/**
 * The state of a [WebView]: the content, whether a page is loading, the saved history
 * ([viewState], restored into the next WebView created for this state) and the current WebView.
 */
class WebViewState(webContent: WebContent) {
    /**
     * Observable, so assigning a new value makes the content effect in WebView load it.
     */
    var content: WebContent by mutableStateOf(webContent)

    /**
     * Set in onPageStarted, so it holds the address of the page most recently started.
     */
    var lastLoadedUrl: String? by mutableStateOf(null)
        internal set

    var isLoading: Boolean by mutableStateOf(false)
        internal set

    /**
     * A plain field, not snapshot state: it is written on release and read only when a view is
     * created, so changing it triggers no recomposition.
     */
    var viewState: Bundle? = null

    var webView: WebView? by mutableStateOf(null)
        internal set
}

/**
 * Loads, reloads and goes back in the [WebView] it is handed to. Requests made before that WebView
 * exists wait until it does.
 */
class WebViewNavigator(private val coroutineScope: CoroutineScope) {

    private sealed interface NavigationEvent {
        data object Back : NavigationEvent
        data object Reload : NavigationEvent
        data class LoadUrl(val url: String, val additionalHttpHeaders: Map<String, String>) : NavigationEvent
    }

    /**
     * The channel is unlimited, so send never suspends, and requests made before a WebView exists
     * wait here.
     */
    private val navigationEvents = Channel<NavigationEvent>(Channel.UNLIMITED)

    var canGoBack: Boolean by mutableStateOf(false)
        internal set

    internal suspend fun handleNavigationEvents(webView: WebView) {
        for (event in navigationEvents) {
            when (event) {
                // canGoBack is checked when the event is handled, not when it is sent, so a back
                // request with no history left by then does nothing.
                NavigationEvent.Back -> if (webView.canGoBack()) webView.goBack()
                NavigationEvent.Reload -> webView.reload()
                is NavigationEvent.LoadUrl -> webView.loadUrl(event.url, event.additionalHttpHeaders)
            }
        }
    }

    private fun send(event: NavigationEvent) {
        // Each request is launched in the caller's scope; once that scope is cancelled, e.g. after
        // the composable leaves, a launched send no longer runs.
        coroutineScope.launch { navigationEvents.send(event) }
    }

    fun loadUrl(url: String, additionalHttpHeaders: Map<String, String> = emptyMap()) {
        send(NavigationEvent.LoadUrl(url, additionalHttpHeaders))
    }

    fun reload() {
        send(NavigationEvent.Reload)
    }

    fun navigateBack() {
        send(NavigationEvent.Back)
    }
}

/**
 * Keyed on the scope, so a new scope gives a new navigator with an empty queue.
 */
@Composable
fun rememberWebViewNavigator(
    coroutineScope: CoroutineScope = rememberCoroutineScope(),
): WebViewNavigator = remember(coroutineScope) { WebViewNavigator(coroutineScope) }

/**
 * A state showing [data] as HTML; a new [data] replaces what is shown.
 */
@Composable
fun rememberWebViewStateWithHTMLData(data: String): WebViewState =
    remember { WebViewState(WebContent.Data(data)) }.apply {
        // This runs on every recomposition; equal data gives an equal Data value, which the
        // content effect skips.
        content = WebContent.Data(data)
    }

/**
 * Saves what a [WebViewState] needs to show the same page history again: the WebView's saved
 * state (or the one it was restored from) and the last loaded address.
 */
val webStateSaver: Saver<WebViewState, Any> = run {
    val viewStateKey = "viewState"
    val lastLoadedUrlKey = "lastLoadedUrl"
    // mapSaver needs every value to be storable in a Bundle; a Bundle and a nullable String both
    // are.
    mapSaver(
        save = { state ->
            val viewState = state.webView?.let { view -> Bundle().also { view.saveState(it) } }
                ?: state.viewState
            mapOf(viewStateKey to viewState, lastLoadedUrlKey to state.lastLoadedUrl)
        },
        restore = { saved ->
            WebViewState(WebContent.NavigatorOnly).apply {
                // The state is restored with NavigatorOnly, so it loads nothing itself, and the
                // next WebView rebuilds its pages from this Bundle.
                viewState = saved[viewStateKey] as Bundle?
                lastLoadedUrl = saved[lastLoadedUrlKey] as String?
            }
        },
    )
}

/**
 * The [WebViewClient] a [WebView] runs with: keeps its [WebViewState] and [WebViewNavigator] in
 * step with the page. Subclasses call super in what they override.
 */
open class AccompanistWebViewClient : WebViewClient() {
    /**
     * Set by the WebView composable; a callback that reaches this client before that throws
     * UninitializedPropertyAccessException.
     */
    lateinit var state: WebViewState
        internal set
    lateinit var navigator: WebViewNavigator
        internal set

    override fun onPageStarted(view: WebView, url: String?, favicon: Bitmap?) {
        super.onPageStarted(view, url, favicon)
        // Both clients write isLoading, so whichever callback comes last decides the value.
        state.isLoading = true
        state.lastLoadedUrl = url
    }

    override fun onPageFinished(view: WebView, url: String?) {
        super.onPageFinished(view, url)
        state.isLoading = false
        // This is refreshed both on finish and on every history update, so BackHandler also sees
        // history changes that happen between page loads.
        navigator.canGoBack = view.canGoBack()
    }

    override fun doUpdateVisitedHistory(view: WebView, url: String?, isReload: Boolean) {
        super.doUpdateVisitedHistory(view, url, isReload)
        navigator.canGoBack = view.canGoBack()
    }
}

/**
 * The [WebChromeClient] a [WebView] runs with: keeps the loading flag of its [WebViewState] in
 * step with the page's progress. Subclasses call super in what they override.
 */
open class AccompanistWebChromeClient : WebChromeClient() {
    lateinit var state: WebViewState
        internal set

    override fun onProgressChanged(view: WebView, newProgress: Int) {
        super.onProgressChanged(view, newProgress)
        // 100 means fully loaded: e.g. 80 sets isLoading to true and 100 sets it to false.
        state.isLoading = newProgress < 100
    }
}
