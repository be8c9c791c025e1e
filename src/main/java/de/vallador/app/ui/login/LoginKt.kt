/*
 * Helpers for a login screen that turn UI events into updates of caller-owned MutableState and
 * callbacks. Email text lives in a MutableState<TextFieldValue>: change handlers write it and
 * reset messages, while focus and submit handlers pass its text on. Scroll helpers share one
 * ScrollState and a content height, and each launches a coroutine that animates to the bottom. A
 * login click runs performLogin, which reads credentials from AccountManager on the IO dispatcher
 * and writes back the loading flag and a (success, message) pair. Legal links open an in-app
 * browser route built from URLs in LoginContract.State.
 */
package de.vallador.app.ui.login

import android.content.Context
import androidx.compose.animation.core.tween
import androidx.compose.foundation.ScrollState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.MutableState
import androidx.compose.ui.focus.FocusState
import androidx.compose.ui.text.input.TextFieldValue
import androidx.compose.ui.tooling.preview.Preview
import androidx.navigation.NavHostController
import androidx.navigation.compose.rememberNavController
import de.vallador.app.security.AccountManager
import de.vallador.app.ui.navigation.LocalNavHostController
import de.vallador.app.ui.utils.appendLanguageCode
import de.vallador.app.ui.webcontent.InAppBrowserRoute
import de.vallador.shared.data.network.login.PlatformText
import de.vallador.shared.data.network.login.PlatformData
import de.vallador.shared.data.network.platform.LoginType
import de.vallador.shared.ui.login.LoginContract
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Returns the click handler instead of running it, so each click launches a fresh coroutine in the
 * caller's scope and the UI thread does not wait for the login check.
 */
private fun loginClicked(
    scope: CoroutineScope,
    accountManager: AccountManager,
    loginResult: MutableState<Pair<Boolean, String>>,
    isLoading: MutableState<Boolean>,
    onLogin: (email: String, password: String) -> Unit
): () -> Unit = {
    scope.launch {
        performLogin(
            accountManager = accountManager,
            loginResult = loginResult,
            isLoading = isLoading,
            onLogin = onLogin
        )
    }
}

internal fun isEmailIsValidFormat(email: String): Boolean {
    return "[a-zA-Z0-9+._%\\-]{1,256}@[a-zA-Z0-9][a-zA-Z0-9\\-]{0,64}(\\.[a-zA-Z0-9][a-zA-Z0-9\\-]{0,25})+".toRegex().matches(email)
}

private fun scrollOnInfoShown(
    scope: CoroutineScope,
    loginScrollState: ScrollState,
    loginScrollContentHeight: Float,
    it: Boolean
) {
    // scrollToFocused launches its own child coroutine, so this outer launch ends almost at once.
    scope.launch { scrollToFocused(loginScrollState, loginScrollContentHeight) }
}

private fun scrollOnErrorShown(
    scope: CoroutineScope,
    loginScrollState: ScrollState,
    loginScrollContentHeight: Float,
    it: Boolean
) {
    scope.launch { scrollToFocused(loginScrollState, loginScrollContentHeight) }
}

private fun scrollOnRememberChange(
    scope: CoroutineScope,
    loginScrollState: ScrollState,
    loginScrollContentHeight: Float,
    it: Boolean
) {
    scope.launch { scrollToFocused(loginScrollState, loginScrollContentHeight) }
}

/**
 * Returns a focus listener that reports the email only when focus is lost and the field has text,
 * so an empty field never triggers the callback.
 */
private fun onFieldFocusLost(
    onEmailFocusLost: (email: String) -> Unit,
    email: MutableState<TextFieldValue>,
) =
    { focusState: FocusState ->
        if (email.email.text.isNotEmpty() && !focusState.isFocused) {
            onEmailFocusLost(email.email.text)
        }
    }

/**
 * The new value is stored before messages are reset, so a reset that triggers recomposition
 * already sees the updated text.
 */
private fun onEmailValueChanged(onResetMessages: () -> Unit, email: MutableState<TextFieldValue>) =
    { it: TextFieldValue ->
        email.email = it
        onResetMessages()
    }

/**
 * Like the accessors below, this is a named view of MutableState.value. Writing through it goes
 * through value, so Compose readers recompose. Since it extends every MutableState<Boolean>, any
 * such state exposes all four Boolean names.
 */
private var MutableState<Boolean>.isRememberMe: Boolean
    get() = value
    set(newValue) {
        this.value = newValue
    }

/**
 * Records every focus change but scrolls only when focus is gained, which brings the lower part of
 * the form into view.
 */
private fun onEmailFocusChanged(
    scope: CoroutineScope,
    isEmailFocused: MutableState<Boolean>,
    loginScrollState: ScrollState,
    loginScrollContentHeight: Float
) =
    { it: FocusState ->
        isEmailFocused.isEmailFocused = it.isFocused
        if (it.isFocused) {
            scope.launch { scrollToFocused(loginScrollState, loginScrollContentHeight) }
        }
    }

private var MutableState<Boolean>.isPasswordFocused: Boolean
    get() = value
    set(newValue) {
        this.value = newValue
    }

private var MutableState<Boolean>.isEmailFocused: Boolean
    get() = value
    set(newValue) {
        this.value = newValue
    }

private var MutableState<TextFieldValue>.email: TextFieldValue
    get() = value
    set(newValue) {
        this.value = newValue
    }

private var MutableState<TextFieldValue>.password: TextFieldValue
    get() = value
    set(newValue) {
        this.value = newValue
    }

private var MutableState<Pair<Boolean, String>>.loginResult: Pair<Boolean, String>
    get() = value
    set(newValue) {
        this.value = newValue
    }

private var MutableState<Boolean>.isLoading: Boolean
    get() = value
    set(newValue) {
        this.value = newValue
    }

/**
 * Opens the accessibility page in the in-app browser, with the language code appended to the URL
 * from state. The three open functions below do the same for their own URLs.
 */
private fun openAccessibility(
    navController: NavHostController,
    title: String,
    state: LoginContract.State,
    context: Context
) {
    navController.navigate(
        route = InAppBrowserRoute.RouteData(
            title = title,
            url = state.accessibilityUrl.appendLanguageCode(context)
        )
    )
}

private fun scrollOnAccessibility(
    scope: CoroutineScope,
    loginScrollState: ScrollState,
    loginScrollContentHeight: Float,
    it: Boolean
) {
    scope.launch { scrollToFocused(loginScrollState, loginScrollContentHeight) }
}

private fun openTerms(
    navController: NavHostController,
    title: String,
    state: LoginContract.State,
    context: Context
) {
    navController.navigate(
        route = InAppBrowserRoute.RouteData(
            title = title,
            url = state.termsOfUseUrl.appendLanguageCode(context)
        )
    )
}

private fun scrollOnTerms(
    scope: CoroutineScope,
    loginScrollState: ScrollState,
    loginScrollContentHeight: Float,
    it: Boolean
) {
    scope.launch { scrollToFocused(loginScrollState, loginScrollContentHeight) }
}

private fun openPrivacy(
    navController: NavHostController,
    title: String,
    state: LoginContract.State,
    context: Context
) {
    navController.navigate(
        route = InAppBrowserRoute.RouteData(
            title = title,
            url = state.privacyUrl.appendLanguageCode(context)
        )
    )
}

private fun scrollOnPrivacy(
    scope: CoroutineScope,
    loginScrollState: ScrollState,
    loginScrollContentHeight: Float,
    it: Boolean
) {
    scope.launch { scrollToFocused(loginScrollState, loginScrollContentHeight) }
}

private fun openLegalNotice(
    navController: NavHostController,
    title: String,
    state: LoginContract.State,
    context: Context
) {
    navController.navigate(
        route = InAppBrowserRoute.RouteData(
            title = title,
            url = state.legalNoticeUrl.appendLanguageCode(context)
        )
    )
}

private fun scrollOnLegalNotice(
    scope: CoroutineScope,
    loginScrollState: ScrollState,
    loginScrollContentHeight: Float,
    it: Boolean
) {
    scope.launch { scrollToFocused(loginScrollState, loginScrollContentHeight) }
}

/**
 * Reads the text when the lambda runs, not when it is built, so it always submits the latest typed
 * value.
 */
private fun onEmailSubmitted(
    onEmailSubmit: (email: String) -> Unit,
    email: MutableState<TextFieldValue>
) = {
    onEmailSubmit(email.email.text)
}

/**
 * Runs in the receiver scope and returns without waiting for the animation.
 */
private fun CoroutineScope.scrollToFocused(
    scrollState: ScrollState,
    loginScrollContentHeight: Float
) {
    launch {
        // Resets a position beyond the content height before scrolling to the end
        if (scrollState.value > loginScrollContentHeight) {
            // For example, with value 1200 and content height 1000, it jumps to 0, pauses 100 ms,
            // then animates to maxValue over 500 ms. Offsets at or below 1000 skip the jump.
            scrollState.scrollTo(0)
            delay(100)
        }
        scrollState.animateScrollTo(scrollState.maxValue, tween(500))
    }
}

/**
 * Checks run in this order: empty credentials, then email format, then credential validation. Each
 * branch clears the loading flag and writes a pair of success flag and message.
 */
private suspend fun performLogin(
    accountManager: AccountManager,
    loginResult: MutableState<Pair<Boolean, String>>,
    isLoading: MutableState<Boolean>,
    onLogin: (email: String, password: String) -> Unit
) = withContext(Dispatchers.IO) {
    // Tested before format so that empty input gives a blank message rather than a format error.
    if (accountManager.isUsernameOrPasswordEmpty) {
        isLoading.isLoading = false
        loginResult.loginResult = false to ""
        return@withContext
    }

    if (!accountManager.isUsernameFormatValid) {
        isLoading.isLoading = false
        loginResult.loginResult = false to "Incorrect email format."
        return@withContext
    }

    // Credentials are read from accountManager, not from the text field state.
    val isCredentialValid =
        accountManager.isValidCredential(
            username = accountManager.getUsername(),
            password = accountManager.getPassword(),
        )

    isLoading.isLoading = false
    if (isCredentialValid) {
        loginResult.loginResult = true to ""
    } else {
        loginResult.loginResult = false to "Email or password is not valid."
    }
}

/**
 * Returns true if any of the three texts is set. A null argument makes each safe call null, so it
 * returns false.
 */
internal fun hasPlatformTopInfo(currentPlatformText: PlatformText?) =
    currentPlatformText?.cbg3MobileHeadline != null
            || currentPlatformText?.cbg3MobileSubline1 != null
            || currentPlatformText?.cbg3MobileSubline2 != null

@Preview(showBackground = true)
@Composable
private fun LoginPagePreview() {
    // Supplies a NavHostController through LocalNavHostController so that content reading that
    // local in the preview has a controller.
    CompositionLocalProvider(
        LocalNavHostController provides rememberNavController(),
    ) {
        Login(
            LoginContract.State(
                suggestions = emptyList()
            ),
            false,
            { },
            { },
            { },
            { _, _ -> },
            { _, _ -> },
            { },
            { },
            { },
            { },
            { },
            { },
            { }
        )
    }
}

@Preview(showBackground = true)
@Composable
private fun LoginPageSamlPreview() {
    CompositionLocalProvider(
        LocalNavHostController provides rememberNavController(),
    ) {
        // Same as the preview above, but the state's platform uses LoginType.SAML, so this preview
        // shows that login type.
        Login(
            LoginContract.State(
                suggestions = emptyList(),
                platform = PlatformData(0, "", "Test", loginType = LoginType.SAML)
            ),
            false,
            { },
            { },
            { },
            { _, _ -> },
            { _, _ -> },
            { },
            { },
            { },
            { },
            { },
            { },
            { }
        )
    }
}
