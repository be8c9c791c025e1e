package de.vallador.app.ui.login

import android.webkit.CookieManager
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import de.vallador.app.ui.components.ToolbarComponent
import de.vallador.app.ui.components.WebPageContent
import de.vallador.app.ui.theme.AppTheme
import de.vallador.app.ui.utils.appendLanguageCode
import de.vallador.app.ui.utils.isPartOfPath
import de.vallador.app.ui.utils.model.JavaScriptData
import de.vallador.app.utils.JSLoader
import de.vallador.shared.data.network.platform.LoginType
import de.vallador.shared.ui.login.LoginContract

/**
 * Content composable for the consent and SAML login flow.
 *
 * Handles the UI for:
 * - Consent web view display
 * - SAML login web view display
 * - JavaScript injection for consent handling
 * - Cookie management
 * - URL monitoring for navigation events
 *
 * @param state Current state of the login screen
 * @param showSamlWebView Whether to show the SAML login web view
 * @param onLoginSaml Callback when SAML login is initiated with the captured uid and hash
 * @param onSamlVisibilityChanged Callback to show or hide the SAML login web view
 * @param onAcceptConsentClicked Callback when the consent is accepted
 * @param onCancelClicked Callback when the cancel button is clicked
 * @param onPlatformStatusBarColorSelected Callback when the platform status bar color is selected
 */
@Composable
fun ConsentAndSamlLoginContent(
    state: LoginContract.State,
    showSamlWebView: Boolean,
    onLoginSaml: (uid: String, hash: String) -> Unit,
    onSamlVisibilityChanged: (Boolean) -> Unit,
    onAcceptConsentClicked: () -> Unit,
    onCancelClicked: () -> Unit,
    onPlatformStatusBarColorSelected: (lightTransparentStatusBar: Boolean) -> Unit,
) {
    // JavaScript handling states
    val uidContent = remember { mutableStateOf("") }
    val hashContent = remember { mutableStateOf("") }
    // Sends the SAML login once the login callback has stored uid and hash, and only once: they
    // are cleared after use.
    val completeSamlLogin = {
        if (uidContent.value.isNotEmpty() && hashContent.value.isNotEmpty()) {
            onLoginSaml(uidContent.value, hashContent.value)
            uidContent.value = ""
            hashContent.value = ""
        }
    }
    // This starts true so the toolbar stays visible until the first URL change reports the home
    // page.
    val isNotHomePage = remember { mutableStateOf(true) }

    val baseUrl = state.platform?.urlWithProtocol ?: ""

    // Set cookies for the WebView
    val context = LocalContext.current
    // This runs on every recomposition, before WebPageContent is composed, so the first page load
    // already carries the cookies; with no platform they are set against an empty URL.
    state.cookies.forEach { cookie ->
        CookieManager.getInstance().setCookie(
            baseUrl,
            cookie,
        )
    }

    // Update status bar color when Composable is shown
    DisposableEffect(Unit) {
        // Keyed on Unit, this runs once per entry into composition, and onDispose always restores
        // the non-transparent setting.
        onPlatformStatusBarColorSelected(true)
        onDispose {
            // Reset status bar color
            onPlatformStatusBarColorSelected(false)
        }
    }

    // Determine which URL to load based on login type and visibility state
    val urlToShow = if (state.platform?.loginType == LoginType.SAML && showSamlWebView) {
        baseUrl.appendLanguageCode(context)
    } else {
        "$baseUrl/home".appendLanguageCode(LocalContext.current)
    }

    // Prepare the consent scripts
    val consentScripts = if (state.platform?.loginType == LoginType.SAML) {
        null // No JS needed for SAML login
    } else {
        // For non-SAML logins this equals urlToShow, so the script targets the page being loaded.
        val consentTargetUrl = "$baseUrl/home".appendLanguageCode(LocalContext.current)
        val consentScript = JSLoader.loadJS(LocalContext.current, "consent_handler.js")

        listOf(
            JavaScriptData(
                url = consentTargetUrl,
                jsScript = consentScript,
            ),
        )
    }

    ToolbarComponent(
        title = if (state.showConsent) state.platform?.name ?: "" else "",
        hideToolbar = !isNotHomePage.value,
        showBackLabel = false,
        showBackIcon = state.showConsent,
        onBackPressed = {
            // Hide the web view
            onSamlVisibilityChanged(false)
        },
        toolbarColor = AppTheme.colors.background_1,
        toolbarContentColor = AppTheme.colors.onPrimary,
    ) { padding ->
        WebPageContent(
            url = urlToShow,
            modifier = Modifier
                .padding(padding)
                .then(
                    if (isNotHomePage.value) {
                        // The toolbar is hidden on the home page, so statusBarsPadding keeps the
                        // page below the status bar.
                        Modifier
                    } else {
                        Modifier.statusBarsPadding()
                    },
                ),
            onPageLoaded = remember(state, onLoginSaml, onAcceptConsentClicked, onSamlVisibilityChanged) {
                {
                    if (state.platform?.loginType == LoginType.SAML) {
                        // The lambda is rebuilt only when its keys change, but it reads uid and
                        // hash at call time.
                        completeSamlLogin()
                    } else {
                        onAcceptConsentClicked()
                        // After the consent has been given, hide web view
                        onSamlVisibilityChanged(false)
                    }
                }
            },
            onUrlUpdated = remember(onLoginSaml) {
                { url: String ->
                    isNotHomePage.value = !isPartOfPath("home", url)

                    // Only a SAML login completes here, once uid and hash have been stored.
                    if (state.platform?.loginType == LoginType.SAML && isPartOfPath("home", url)) {
                        // Reaching the home page completes the SAML login
                        completeSamlLogin()
                    }
                }
            },
            postLoadJS = consentScripts,
            onLogoutInvoked = {
                onCancelClicked()
                onSamlVisibilityChanged(false)
            },
            onLoginInvoked = { uid, hash ->
            uidContent.value = uid
            // The hash is kept in state so both callbacks read the latest value when they fire;
            // remember does not keep it across a configuration change.
            hashContent.value = hash
        })
    }
}
