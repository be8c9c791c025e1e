/*
 * Shows a WebView inside a toolbar that loads the platform's login page in SAML mode, or its home
 * page otherwise, after copying the state's cookies into the cookie store. A custom web view
 * client reports each URL change and the uid and hash it extracts. These are kept in remembered
 * state and passed to onLoginSaml when a URL counts as part of "home". A JavaScript bridge lets
 * the page approve or deny consent, which either finishes the SAML login or accepts consent and
 * closes the view. The status bar colour flag is raised while this content is composed and cleared
 * when it leaves.
 */
package de.vallador.app.ui.login

import android.webkit.CookieManager
import android.webkit.WebView
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.viewinterop.AndroidView
import de.vallador.app.ui.components.ToolbarComponent
import de.vallador.app.ui.theme.AppTheme
import de.vallador.app.ui.utils.SamlWebViewClient
import de.vallador.app.ui.utils.WebsiteInterface
import de.vallador.app.ui.utils.appendLanguageCode
import de.vallador.app.ui.utils.isPartOfPath
import de.vallador.shared.data.network.platform.LoginType
import de.vallador.shared.ui.login.LoginContract

@Composable
fun SamlLoginContent(
    state: LoginContract.State,
    showSamlWebView: Boolean,
    onLoginSaml: (uid: String, hash: String) -> Unit,
    onSamlVisibilityChanged: (visible: Boolean) -> Unit,
    onAcceptConsentClicked: () -> Unit,
    onCancelClicked: () -> Unit,
    onPlatformStatusBarColorSelected: (Boolean) -> Unit,
) {

    // uid and hash are filled only by onLoginInvoked, so if a home URL or consent approval comes
    // first, onLoginSaml receives empty strings.
    var uid by remember { mutableStateOf("") }
    var hash by remember { mutableStateOf("") }
    // Keyed on the callback, so the back handler is rebuilt only when onSamlVisibilityChanged
    // itself changes, not on every recomposition.
    val onClose =
        remember(onSamlVisibilityChanged) { { onSamlVisibilityChanged(false) } }

    // Starts true, so the back icon stays hidden and status bar padding is skipped until the first
    // URL update says otherwise.
    var isNotHomePage by remember { mutableStateOf(true) }
    // With no platform this is empty, so cookies are set for "" and the page URL becomes "/home"
    // plus the language code.
    val urlWithProtocol = state.platform?.urlWithProtocol ?: ""
    val context = LocalContext.current
    // Runs on every recomposition and sets each cookie again.
    state.cookies.forEach { cookie ->
        CookieManager.getInstance().setCookie(urlWithProtocol, cookie)
    }

    // Keyed on Unit, so it runs once on entry, and onDispose resets the flag when the content
    // leaves composition.
    DisposableEffect(Unit) {
        onPlatformStatusBarColorSelected(true)
        onDispose {
            onPlatformStatusBarColorSelected(false)
        }
    }

    // Example: a SAML platform with showSamlWebView true loads the base URL, and any other
    // combination loads "<url>/home".
    val pageUrl = if (state.platform?.loginType == LoginType.SAML && showSamlWebView) {
        urlWithProtocol.appendLanguageCode(context)
    } else {
        "$urlWithProtocol/home".appendLanguageCode(LocalContext.current)
    }
    // The platform name is shown only while consent is displayed.
    val toolbarTitle = if (state.showConsent) {
        state.platform?.name.orEmpty()
    } else {
        ""
    }

    ToolbarComponent(
        title = toolbarTitle,
        showBackIcon = !isNotHomePage,
        showSettingsIcon = false,
        onBackPressed = onClose,
        toolbarColor = AppTheme.colors.background_1,
        toolbarContentColor = AppTheme.colors.onPrimary
    ) { paddingValues ->

        AndroidView(
            modifier = Modifier
                .padding(paddingValues)
                .then(if (isNotHomePage) Modifier else Modifier.statusBarsPadding()),
            factory = { context ->
                WebView(context).apply {
                    settings.javaScriptEnabled = true
                    CookieManager.getInstance().let { cookieManager ->
                        cookieManager.setAcceptCookie(true)

                    }
                    settings.domStorageEnabled = true
                    // factory runs once, so these lambdas keep the callbacks from the first
                    // composition.
                    webViewClient = SamlWebViewClient(
                        onLogoutInvoked = {
                            onCancelClicked()
                            onSamlVisibilityChanged(false)
                        },
                        onUrlUpdated = { url ->
                            isNotHomePage = !isPartOfPath("home", url)
                            if (isPartOfPath("home", url)) {
                                onLoginSaml(uid, hash)
                            }
                        },
                        hideContentUntilLoaded = false,
                        onLoginInvoked = { extractedUid, extractedHash ->
                            uid = extractedUid
                            hash = extractedHash
                        }
                    )
                    val websiteInterface = WebsiteInterface(
                        context = context,
                        openUrlInExternalBrowser = {},
                        onConsentApproved = {
                            if (state.platform?.loginType == LoginType.SAML) {
                                onLoginSaml(uid, hash)
                            } else {
                                onAcceptConsentClicked()
                                onSamlVisibilityChanged(false)
                            }
                        },
                        onConsentDenied = {
                            onCancelClicked()
                            onSamlVisibilityChanged(false)
                        }
                    )
                    // The page reaches the bridge under this name. It is added before loadUrl so
                    // the first page can use it.
                    addJavascriptInterface(websiteInterface, "android_cbg3app_interface")
                    // update is empty, so a later change to pageUrl does not reload the WebView.
                    loadUrl(pageUrl)
                }
            },
            update = {
            },
        )

    }
}
