/*
 * Shows a web page inside Compose and connects it to the app. WebPageContent keeps a saveable
 * WebViewState and a navigator, and it wires three pieces into the WebView: a chrome client that
 * reports title and progress, a web view client that reports errors, finished pages, logout and
 * login, and a JavaScript interface that the page uses to call back into the app. Downloads the
 * page starts are stored in downloadData. They are then either enqueued by downloadRequest or held
 * until the storage permission is handled through dialogs. Failed loads lay an error view with a
 * retry button over the WebView.
 */
package de.vallador.app.ui.components

import android.Manifest
import android.annotation.SuppressLint
import android.app.AlertDialog
import android.app.DownloadManager
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.os.Environment
import android.provider.Settings
import android.text.TextUtils
import android.webkit.CookieManager
import android.webkit.URLUtil
import android.webkit.WebView
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.displayCutout
import androidx.compose.foundation.layout.only
import androidx.compose.foundation.layout.windowInsetsPadding
import androidx.compose.foundation.layout.WindowInsetsSides
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.toArgb
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalUriHandler
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.semantics.testTag
import androidx.core.app.NotificationManagerCompat
import com.google.accompanist.permissions.isGranted
import com.google.accompanist.permissions.rememberPermissionState
import com.google.accompanist.permissions.shouldShowRationale
import de.vallador.app.R
import de.vallador.app.ui.permissions.PermissionDialog
import de.vallador.app.ui.theme.AppTheme
import de.vallador.app.ui.utils.CBAccessibilityIdentifiers
import de.vallador.app.ui.utils.CBWebViewClient
import de.vallador.app.ui.utils.JSBridge
import de.vallador.app.ui.utils.LoggingWebChromeClient
import de.vallador.app.ui.utils.WebsiteInterface
import de.vallador.app.ui.utils.model.JavaScriptData
import de.vallador.app.ui.webcontent.WebContent
import de.vallador.app.ui.webcontent.WebView
import de.vallador.app.ui.webcontent.WebViewNavigator
import de.vallador.app.ui.webcontent.WebViewState
import de.vallador.app.ui.webcontent.rememberWebViewNavigator
import de.vallador.app.ui.webcontent.webStateSaver
import de.vallador.app.utils.Constants
import de.vallador.app.utils.DownloadData
import io.github.aakira.napier.Napier
import kotlinx.coroutines.CoroutineScope
import kotlinx.datetime.TimeZone
import kotlinx.datetime.toLocalDateTime
import kotlin.time.Clock
import kotlin.time.Instant

/**
 * WebPageContent composable
 *
 * @param url The url to load.
 * @param onLogoutInvoked This function will be called when the logout is invoked.
 * @param hidePageContentUntilLoaded Whether the page content stays hidden until it has loaded.
 * @param reselectedTime Changing this value recreates the saved WebView state.
 */
@SuppressLint("SetJavaScriptEnabled")
@Composable
fun WebPageContent(
    modifier: Modifier = Modifier,
    url: String,
    cookie: String? = null,
    // js-script to inject after the page has finished loading.
    postLoadJS: List<JavaScriptData>? = null,
    hidePageContentUntilLoaded: Boolean = false,
    navigator: WebViewNavigator = rememberWebViewNavigator(),
    requestGeolocation: (WebView) -> Unit = {},
    requestGeolocationPermission: (WebView) -> Unit = {},
    navigateToMap: () -> Unit = {},
    onConsentApproved: () -> Unit = {},
    onUrlUpdated: (String) -> Unit = {},
    onPageLoaded: (String?) -> Unit = {},
    onResetMap: () -> Unit = {},
    onLogoutInvoked: () -> Unit = {},
    onLoginInvoked: (String, String) -> Unit = { _, _ -> },
    onTitleReceived: (String?) -> Unit = {},
    showDummyErrorPage: Boolean = false,
    clearHistory: Boolean = false,
    forceTouchEvent: Boolean = false,
    reselectedTime: Long = 0L,
) {
    // The context is used for starting downloads, checking notification settings, opening the
    // settings screen and showing the download dialog.
    val context = LocalContext.current
    // Plain remember, not rememberSaveable, so a pending download does not survive a configuration
    // change. It holds the last download so that the permission callback can start it after the
    // permission is granted.
    val downloadData = remember {
        mutableStateOf<DownloadData?>(null)
    }
    val showWriteExternalPermissionDialog = rememberSaveable {
        mutableStateOf(false)
    }
    val showOpenSettingsPermissionDialog = rememberSaveable {
        mutableStateOf(false)
    }
    // Becomes true after the first permission result of any outcome. The download listener pairs
    // it with shouldShowRationale to detect a permission that can no longer be requested from the
    // app.
    val permissionRequested = rememberSaveable {
        mutableStateOf(false)
    }
    // Set by the client's error callback. It is cleared only when a later page finishes without an
    // error.
    val pageLoadFailed = rememberSaveable {
        mutableStateOf(false)
    }
    // Stays null until the client reports an error. It is shown only while pageLoadFailed is true.
    val pageLoadErrorCode = rememberSaveable {
        mutableStateOf<Int?>(null)
    }
    // Changing cookie or reselectedTime creates a fresh state. With the default reselectedTime of
    // 0, the saved state key is "0".
    val state = rememberSaveableWebViewState(cookie, reselectedTime)

    // Dialog to show when user clicks text field having [Date] input type.
    val showDateDialog = remember {
        // first tells whether the date picker is visible; second is the id of the input field that
        // receives the picked date.
        mutableStateOf(Pair(false, ""))
    }

    // Progress of the webview loading
    val loadingProgressState = remember {
        // Written by the chrome client and read back by the web view client through a lambda, so
        // the client always sees the current value.
        mutableIntStateOf(0)
    }

    // Reset the saved view state when the history should be cleared
    LaunchedEffect(key1 = reselectedTime, key2 = clearHistory) {
        // Runs again whenever reselectedTime or clearHistory changes. Dropping viewState removes
        // the restored history. The load effect below checks viewState only when it runs for a new
        // navigator.
        if (clearHistory) {
            state.viewState = null // Clear history
        }
    }

    // Load the URL if no view state has been restored
    LaunchedEffect(navigator) {
        // A non-null viewState means the WebView restores its own history. In that case url is not
        // loaded, so a new url alone does not trigger a reload while state is restored.
        if (state.viewState == null) {
            Napier.d("load url $url")
            navigator.loadUrl(url)
        }
    }
    // Runs on every recomposition, unlike the log inside the effect above.
    Napier.d("Load url $url")

    // The download uses whatever downloadData holds when the result arrives. permissionRequested
    // is set even when the permission is denied.
    val requestLauncher =
        rememberPermissionState(Manifest.permission.WRITE_EXTERNAL_STORAGE) { isGranted ->
            if (isGranted) {
                downloadRequest(context, downloadData.value)
            }
            permissionRequested.value = true
        }
    // Created once. The onTitleReceived passed at first composition is the one used from then on.
    val callback = remember {
        LoggingWebChromeClient(
            onTitleReceived,
            { loadingProgressState.intValue = it },
        )
    }
    // Created once, so postLoadJS, hidePageContentUntilLoaded, clearHistory and the callbacks are
    // fixed at their first-composition values. An error report marks the page failed. A finished
    // page clears that flag only if no error occurred, then forwards the url.
    val webViewClient = remember {
        CBWebViewClient(
            onLogoutInvoked,
            onUrlUpdated,
            { errorCode ->
                pageLoadFailed.value = true
                pageLoadErrorCode.value = errorCode
                Napier.e("Error loading page: $errorCode")
            },
            { pageUrl, hasErrorOccurred ->
                if (!hasErrorOccurred) {
                    pageLoadFailed.value = false
                }
                onPageLoaded(pageUrl)
            },
            postLoadJS,
            hidePageContentUntilLoaded,
            { loadingProgressState.intValue },
            clearHistory,
            onLoginInvoked,
        )
    }

    // Opens links via the platform uri handler
    val uriHandler = LocalUriHandler.current
    // Null links are ignored; everything else goes to the platform uri handler.
    val onOpenUri: (String?) -> Unit = { link ->
        link?.let {
            uriHandler.openUri(it)
        }
    }

    // Keep the content clear of the display cutout on the right side.
    val cutoutWindowInsets = WindowInsets.displayCutout.only(WindowInsetsSides.Right)
    // Applies the caller's modifier first, then pads away the right-side cutout.
    val contentModifier = modifier.fillMaxWidth().windowInsetsPadding(cutoutWindowInsets)

    Column(
        modifier = contentModifier,
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        // With no progress value given, the indicator is indeterminate. It is shown for as long as
        // the state reports loading.
        if (state.isLoading) {
            LinearProgressIndicator(
                modifier = Modifier.fillMaxWidth(fraction = 1f),
                color = AppTheme.colors.platformPrimary,
            )
        }

        // The colour is resolved during composition and captured for onCreated, which runs outside
        // it.
        val backgroundColor = AppTheme.colors.background.toArgb()

        Box(modifier = Modifier.fillMaxSize(), contentAlignment = Alignment.TopStart) {
            WebView(
                state = state,
                modifier = Modifier
                    .fillMaxHeight()
                    .fillMaxWidth()
                    .semantics {
                        testTag = CBAccessibilityIdentifiers.General.Items.WEB_VIEW.fullIdentifier
                    },
                navigator = navigator,
                onCreated = { webView ->
                    webView.settings.apply {
                        // Keeps the default user agent and appends the app's own token after a
                        // space.
                        val userAgent = userAgentString
                        userAgentString = "$userAgent ${Constants.userAgent}"

                        // Uses the clearHistory value present when the WebView is created.
                        if (clearHistory) {
                            webView.clearHistory()
                        }

                        // Allows third-party cookies for this WebView.
                        CookieManager.getInstance().setAcceptThirdPartyCookies(webView, true)

                        javaScriptEnabled = true

                        webView.setBackgroundColor(backgroundColor)

                        // Fixes page text scaling at 100 percent.
                        textZoom = 100
                    }

                    // Set up JavaScript bridges
                    webView.addJavascriptInterface(
                        WebsiteInterface(
                            context,
                            onOpenUri,
                            { requestGeolocation(webView) },
                            { requestGeolocationPermission(webView) },
                            onConsentApproved,
                            onLogoutInvoked,
                            {
                                // Answers the page's query by sending the current notification
                                // setting back through JSBridge.
                                val notificationManager = NotificationManagerCompat.from(context)
                                JSBridge.returnPushNotificationsAreEnabled(
                                    webView,
                                    notificationManager.areNotificationsEnabled(),
                                )
                            },
                            navigateToMap,
                            {
                                // Resets the map first, then reloads the page so it starts again
                                // from the reset state.
                                onResetMap()
                                webView.reload()
                            },
                            { inputId ->
                                showDateDialog.value = Pair(true, inputId)
                            },
                        ),
                        "android_cbg3app_interface",
                    )

                    // Init download listener
                    webView.setDownloadListener { url, userAgent, contentDisposition, mimetype, contentLength ->
                        downloadData.value =
                            DownloadData(
                                url = url,
                                userAgent = userAgent,
                                contentDisposition = contentDisposition,
                                mimetype = mimetype,
                                contentLength = contentLength,
                            )

                        // Before Android 10 a download into public storage needs the write permission.
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q || requestLauncher.status.isGranted) {
                            // From Android 10 (Q) on, or when the permission is already granted,
                            // the download starts at once.
                            downloadRequest(context, downloadData.value)
                        } else if (permissionRequested.value && !requestLauncher.status.shouldShowRationale) {
                            // A permission that was already requested and now shows no rationale
                            // can only be changed in system settings, so the settings dialog is
                            // shown instead of a new request.
                            showOpenSettingsPermissionDialog.value = true
                        } else {
                            // Covers the first request, and the case where a rationale should be
                            // shown: an explaining dialog comes first, then the system request.
                            showWriteExternalPermissionDialog.value = true
                        }
                    }
                },
                client = webViewClient,
                chromeClient = callback,
                forceTouchEvent = forceTouchEvent,
            )
            // The date picker is drawn over the WebView while first is true.
            if (showDateDialog.value.first) {
                DatePickerModal(
                    { dateMillis: Long? ->
                        val formattedDate = Instant
                            .fromEpochMilliseconds(dateMillis ?: Clock.System.now().toEpochMilliseconds())
                            .toLocalDateTime(TimeZone.currentSystemDefault())
                            .date
                            .toString()

                        // A null selection falls back to today in the system time zone. The date
                        // is written in ISO year-month-day form into the input whose id the page
                        // passed.
                        val javaScriptCommand =
                            "document.querySelector('input[id=\"${showDateDialog.value.second}\"]').value = '$formattedDate';"
                        // Execute the JavaScript command using WebView
                        state.webView?.evaluateJavascript(javaScriptCommand) { result ->
                            Napier.d("JavaScript command executed. Result: $result")
                        }

                        // Closes the picker after the value has been sent; dismissing it sends
                        // nothing.
                        showDateDialog.value = Pair(false, "")
                    },
                    { showDateDialog.value = Pair(false, "") },
                )
            }

            // Observe the load failure state
            pageLoadFailed.value

            // The dummy flag takes priority and always shows code 500. Otherwise the stored code
            // is shown, which may be null.
            if (showDummyErrorPage || pageLoadFailed.value) {
                // Retry reloads through the navigator. The overlay stays until a reload finishes
                // without an error.
                WebViewErrorContent(errorCode = if (showDummyErrorPage) 500 else pageLoadErrorCode.value, onRetryClicked = { navigator.reload() })
            }
        }

        // Positive hides the dialog and launches the system request. The launcher's callback then
        // starts the pending download if the permission is granted.
        if (showWriteExternalPermissionDialog.value) {
            PermissionDialog(
                title = stringResource(id = R.string.android_website_download_started_headline),
                text = stringResource(
                    id = R.string.android_website_download_permission_necessary,
                ),
                positiveButtonTitle = stringResource(
                    id = R.string.onboarding_page_permission_notification_allow_text,
                ),
                onPositiveButtonClickListener = {
                    showWriteExternalPermissionDialog.value = false
                    requestLauncher.launchPermissionRequest()
                },
                negativeButtonTitle = stringResource(
                    id = R.string.android_website_download_permission_deny,
                ),
                onDismissRequest = { showWriteExternalPermissionDialog.value = false },
                onNegativeButtonClickListener = { showWriteExternalPermissionDialog.value = false },
            )
        }
    }

    // Drawn outside the Column. Positive opens this package's app details screen, and the pending
    // download is not retried automatically on return.
    if (showOpenSettingsPermissionDialog.value) {
        PermissionDialog(
            title = stringResource(id = R.string.android_website_download_started_headline),
            text = stringResource(
                id = R.string.android_website_download_permission_necessary,
            ),
            positiveButtonTitle = stringResource(id = R.string.lbl_settings),
            onPositiveButtonClickListener = {
                showOpenSettingsPermissionDialog.value = false
                context.startActivity(
                    Intent(
                        Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                        Uri.fromParts("package", context.packageName, null),
                    ),
                )
            },
            negativeButtonTitle = stringResource(
                id = R.string.android_website_download_permission_deny,
            ),
            onDismissRequest = { showOpenSettingsPermissionDialog.value = false },
            onNegativeButtonClickListener = { showOpenSettingsPermissionDialog.value = false },
        )
    }
}

/**
 * Does nothing for a null download or an empty url.
 */
private fun downloadRequest(context: Context, downloadData: DownloadData?) {
    if (downloadData != null && !TextUtils.isEmpty(downloadData.url)) {
        val request = DownloadManager.Request(Uri.parse(downloadData.url))
        val cookieManager = CookieManager.getInstance()
        // The WebView's cookies for this url are copied into the request header, so
        // DownloadManager fetches with the same session as the page.
        val cookie = cookieManager.getCookie(downloadData.url)

        // The system notification stays visible while downloading and after completion.
        request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED)
        // Saves into the public Downloads folder under a file name guessed from the url, content
        // disposition and mime type.
        request.setDestinationInExternalPublicDir(
            Environment.DIRECTORY_DOWNLOADS,
            URLUtil.guessFileName(
                downloadData.url,
                downloadData.contentDisposition,
                downloadData.mimetype,
            ),
        )
        // Passes the page's mime type on to DownloadManager.
        request.setMimeType(downloadData.mimetype)

        // Add Cookies to download request.
        request.addRequestHeader("Cookie", cookie)

        val downloadManager =
            context.getSystemService(Context.DOWNLOAD_SERVICE) as DownloadManager
        // The returned download id is not kept. A confirmation dialog follows right after
        // enqueueing, before the download completes.
        downloadManager.enqueue(request)

        // Show the download started dialog
        AlertDialog.Builder(context).setTitle(R.string.android_website_download_started_headline)
            .setMessage(R.string.android_website_download_started_message)
            .setPositiveButton(R.string.android_website_download_started_ok, null).show()
    }
}

/**
 * This is a composable function that provides a saveable state for a WebView,
 * so that the state is saved and restored across recompositions and
 * configuration changes.
 *
 * The function takes two arguments:
 * - `inputKey`: An input that, when changed, creates a new WebView state.
 * - `time`: An optional value that, when changed, creates a new WebView state. It is also
 *           used as the key of the saved state.
 *
 * @return The saved state of the WebView.
 */
@Composable
fun rememberSaveableWebViewState(
    inputKey: String?,
    time: Long = 0L,
): WebViewState = rememberSaveable(inputKey, time, saver = webStateSaver, key = time.toString()) {
    // With NavigatorOnly the state holds no URL of its own; content comes from navigator calls,
    // which is why WebPageContent loads through navigator.loadUrl.
    WebViewState(WebContent.NavigatorOnly)
}

/**
 * This is a composable function that provides a `WebViewNavigator`,
 * a class that allows you to navigate through a history of loaded pages.
 *
 * The function takes two arguments:
 * - `coroutineScope`: A `CoroutineScope` that the `WebViewNavigator` will use for its internal
 *            operations. The scope can be provided by the caller, or a new one will be
 *            created by default.
 *
 * - `time`: An optional value that, when changed, forces the creation of a new
 *            `WebViewNavigator` instance.
 *
 * The function returns a `WebViewNavigator` object that can be used to navigate through a
 * history of loaded pages.
 *
 * Example usage:
 * ```
 *     val navigator = rememberWebViewNavigator()
 *     val url = "https://www.example.com"
 *     navigator.loadUrl(url)
 * ```
 * @return The `WebViewNavigator` object.
 */
@Composable
fun rememberWebViewNavigator(
    coroutineScope: CoroutineScope = rememberCoroutineScope(),
    time: Long = 0L,
): WebViewNavigator = remember(coroutineScope, time) {
    // A new navigator is built whenever the scope or time changes, and it runs its work in that
    // scope.
    WebViewNavigator(coroutineScope)
}
