/*
 * Renders the login screen for one platform from LoginContract.State and sends each user action
 * back through the callbacks it receives. It keeps only UI-local values in remembered state: field
 * texts, the web-view modal flag and URL, and the screen-reader flag. For a SAML platform with
 * showSamlWebView set, SamlLoginContent replaces the whole page. Otherwise a scrolling page shows
 * the logo, platform texts, either a SAML button or an e-mail/password form, then footer,
 * registration, brands and legal links. AccountManager.signIn is launched from remembered effects,
 * and links either navigate to InAppBrowserRoute or open SimpleWebViewModal after the WebView
 * cookie store is rebuilt from state.cookies.
 */
package de.vallador.app.ui.login

import android.net.Uri
import android.webkit.CookieManager
import android.webkit.WebResourceRequest
import android.webkit.WebView
import androidx.appcompat.app.AppCompatActivity
import androidx.compose.foundation.background
import androidx.compose.foundation.gestures.animateScrollBy
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.windowInsetsPadding
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.navigationBars
import androidx.compose.foundation.layout.asPaddingValues
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.text.selection.TextSelectionColors
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Visibility
import androidx.compose.material.icons.filled.VisibilityOff
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Button
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.material3.TextFieldDefaults
import androidx.compose.material3.TextField
import androidx.compose.material3.adaptive.currentWindowAdaptiveInfo
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.LocalUriHandler
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.heading
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.semantics.role
import androidx.compose.ui.semantics.testTag
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.text.input.TextFieldValue
import androidx.compose.ui.text.input.VisualTransformation
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextDecoration
import androidx.compose.ui.text.withStyle
import androidx.compose.ui.unit.dp
import androidx.window.core.layout.WindowSizeClass
import coil.compose.AsyncImage
import coil.request.CachePolicy
import coil.request.ImageRequest
import de.vallador.app.R
import de.vallador.app.security.AccountManager
import de.vallador.app.security.SignInResult
import de.vallador.app.ui.components.insetWhiteRoundBorderWithDashedOutline
import de.vallador.app.ui.components.KeyboardAwareFocusableItem
import de.vallador.app.ui.components.isHardwareKeyboardConnected
import de.vallador.app.ui.navigation.LocalNavHostController
import de.vallador.app.ui.settings.LanguageSelectionDialog
import de.vallador.app.ui.theme.AppTheme
import de.vallador.app.ui.theme.Dimensions
import de.vallador.app.ui.utils.CBAccessibilityIdentifiers
import de.vallador.app.ui.utils.announceForAccessibilityWithDelay
import de.vallador.app.ui.utils.ObserveAccessibilityState
import de.vallador.app.ui.utils.getCurrentLanguageCodeSupportedByApp
import de.vallador.app.ui.utils.isCurrentLanguageIsSupportedByPlatform
import de.vallador.app.ui.utils.parseMarkdownBold
import de.vallador.app.ui.utils.appendLanguageCode
import de.vallador.app.ui.utils.model.JavaScriptData
import de.vallador.app.ui.webcontent.AccompanistWebViewClient
import de.vallador.app.ui.webcontent.InAppBrowserRoute
import de.vallador.app.ui.webcontent.WebView
import de.vallador.app.ui.webcontent.rememberWebViewStateWithHTMLData
import de.vallador.app.utils.Constants
import de.vallador.app.utils.JSLoader
import de.vallador.shared.data.network.platform.LoginType
import de.vallador.shared.ui.login.LoginContract
import io.github.aakira.napier.Napier
import kotlinx.coroutines.launch

/**
 * Business state arrives only through state, and every change to it goes out through a callback.
 * This function never sets showSamlWebView itself: the parent must flip it when
 * onSamlVisibilityChanged is called. loginSaml, onAcceptConsentClicked, onCancelClicked and
 * onPlatformStatusBarColorSelected are used nowhere else here; they are only forwarded to
 * SamlLoginContent.
 */
@Composable
fun Login(
    state: LoginContract.State,
    showSamlWebView: Boolean,
    onSamlVisibilityChanged: (Boolean) -> Unit,
    backToSelectionClicked: () -> Unit,
    backToSearchClicked: () -> Unit,
    loginPressed: (String, String) -> Unit,
    loginSaml: (String, String) -> Unit,
    onCancelClicked: () -> Unit,
    onAcceptConsentClicked: () -> Unit,
    onCheckEmailFormat: (String) -> Unit,
    onClearErrorState: () -> Unit,
    onContactSupportSelected: (String) -> Unit,
    onResetContactSupportSelected: () -> Unit,
    onPlatformStatusBarColorSelected: (Boolean) -> Unit
) {
    // Needed only to turn the bottom navigation-bar inset from dp into pixels, because
    // animateScrollBy takes pixels.
    val localDensity = LocalDensity.current

    // One scroll state is shared by the scrolling column and by every focus handler that calls
    // animateScrollBy. The handlers therefore move the same content the user scrolls by hand.
    val scrollState = rememberScrollState()
    // Scope tied to this composition, so its coroutines are cancelled when Login leaves
    // composition. It runs the focus-driven scroll animations, saveCredentials on login, and the
    // SAML-branch sign-in.
    val coroutinescope = rememberCoroutineScope()
    // Used only by the start-page web view client, which hands every tapped link to it instead of
    // loading the link in place.
    val uriHandler = LocalUriHandler.current
    // The same context feeds the language helpers, the AccountManager, the accessibility
    // announcement, the appended language codes and JSLoader.
    val context = LocalContext.current
    // Used only by the four legal links at the bottom, which navigate to InAppBrowserRoute rather
    // than opening the modal.
    val navController = LocalNavHostController.current

    // first: whether the web view modal is shown, second: the url it loads
    val webViewData = remember {
        // The forgot-password and register links set this to true plus a URL. The modal's dismiss
        // callback resets it to Pair(false, "") and also clears all cookies.
        mutableStateOf(Pair(false, ""))
    }

    // Starts as false and is overwritten by ObserveAccessibilityState. Its only use is to suppress
    // the dashed focus outline on the login buttons while a screen reader is on.
    val isScreenReaderActive = remember {
        mutableStateOf(false)
    }

    ObserveAccessibilityState {
        isScreenReaderActive.value = it
    }

    // Both field values are held at the top of Login rather than inside the form branch. The
    // SAML-branch sign-in callback can then write them, and ContactSupportDialog can read the
    // typed e-mail. TextFieldValue keeps cursor and selection along with the text, so edits do not
    // reset the caret.
    val emailFieldValue = remember {
        mutableStateOf(TextFieldValue())
    }
    val passwordFieldValue = remember {
        mutableStateOf(TextFieldValue())
    }

    // An AccountManager is created only when the context is an AppCompatActivity, and remember
    // keeps one instance across recompositions. Otherwise it is null, and every accountManager?.
    // call below is skipped; the when at the auto sign-in then lands on its null branch.
    val accountManager = if (context is AppCompatActivity) {
        remember {
            AccountManager(context)
        }
    } else {
        null
    }

    // Worked cases: a null platform or null languages gives false through the ?: fallback. An
    // empty list also gives false. Only a non-empty list that
    // isCurrentLanguageIsSupportedByPlatform rejects gives true. The LanguageSelectionDialog
    // further down uses the same test.
    val isNotSupportedLanguage = state.platform?.languages?.let { languages ->
        languages.isNotEmpty() && !isCurrentLanguageIsSupportedByPlatform(context, languages)
    } ?: false

    // Auto sign-in for e-mail/password platforms waits until three things hold at once: the
    // consent prompt is not shown, nothing is loading, and the language is supported. This keeps
    // it from firing under a dialog or while the platform is still being fetched.
    if (state.showConsent.not() && state.isLoading.not() && isNotSupportedLanguage.not()) {
        if (state.platform?.loginType == LoginType.EMAIL_PASSWORD) {
            // LaunchedEffect(Unit) starts once each time this branch enters composition. If any
            // gate above turns false, the effect leaves composition and is cancelled. When all
            // gates allow again, for example isLoading going from true to false, a fresh sign-in
            // is launched.
            LaunchedEffect(Unit) {
                // loginPressed is handed to AccountManager.signIn as its callback, and the
                // returned SignInResult is only logged. A null accountManager makes the whole
                // expression null, which the last branch logs.
                when (accountManager?.signIn(loginPressed)) {
                    is SignInResult.Success -> {
                        Napier.d("Login success")
                    }
                    SignInResult.NoCredentials -> {
                        Napier.d("No credentials")
                    }
                    SignInResult.Cancelled -> {
                        Napier.d("Login cancelled")
                    }
                    SignInResult.Failure -> {
                        Napier.d("Login failed")
                    }
                    null -> {
                        Napier.d("Activity is null")
                    }
                }
            }
        }
    }

    // This branch replaces the entire page, so the language dialog and the web-view modal, which
    // live in the else branch, cannot appear while SAML content is shown.
    if (state.platform?.loginType == LoginType.SAML && showSamlWebView) {
        SamlLoginContent(
            state,
            showSamlWebView,
            loginSaml,
            onSamlVisibilityChanged,
            onAcceptConsentClicked,
            onCancelClicked,
            onPlatformStatusBarColorSelected
        )
        // The sign-in callback writes the username and password it receives into the remembered
        // field values, which the rest of the screen shares. Nothing happens when accountManager
        // is null.
        LaunchedEffect(Unit) {
            coroutinescope.launch {
                accountManager?.signIn { username, password ->
                    emailFieldValue.value = TextFieldValue(username)
                    passwordFieldValue.value = TextFieldValue(password)
                }
            }
        }
    } else {
        // Worked number: a 48 dp navigation bar at density 3 gives 144 px. The focus handlers that
        // scroll all use this amount, so a newly focused item near the bottom is moved out from
        // under the navigation bar.
        val navigationHeight = localDensity.run {
            WindowInsets.navigationBars.asPaddingValues().calculateBottomPadding().toPx()
        }
        // Texts are looked up by the app's current language code. The result is null when
        // platformTexts is null or has no entry for that code, and then the headline block,
        // dividers and start page below are all skipped.
        val platformText =
            state.platformTexts?.get(getCurrentLanguageCodeSupportedByApp(context))

        // The width is checked three times against the medium lower bound. Narrower windows get no
        // navigation-bar inset padding and a FillWidth logo. Wider windows get inset padding and a
        // FillHeight logo on a coloured band.
        var windowSizeClass = currentWindowAdaptiveInfo().windowSizeClass

        // The outer column holds the fixed header (status-bar spacer and logo) above the scrolling
        // content.
        Column(
            Modifier.fillMaxSize()
                .then(
                    if (!windowSizeClass.isWidthAtLeastBreakpoint(
                            WindowSizeClass.WIDTH_DP_MEDIUM_LOWER_BOUND,
                        )
                    ) {
                        Modifier
                    } else {
                        Modifier.windowInsetsPadding(
                            WindowInsets.navigationBars
                        )
                    }
                )
        ) {

            // statusBarsPadding gives this empty spacer exactly the status-bar height. The spacer
            // is painted in the nav-bar colour, or white when the theme has none, so the status
            // area matches the header.
            Spacer(
                Modifier
                    .fillMaxWidth()
                    .background(
                        AppTheme.colors.navBarBackgroundColor ?: Color.White
                    )
                    .statusBarsPadding()
            )

            // With no design asset the URL falls back to the empty string. The same string serves
            // as the memory and disk cache key, so one logo URL maps to one cache entry in both
            // caches.
            val logoImageUrl = state.platformDesign?.design?.headerMobile?.logoAsset ?: ""
            val logoImageRequest = ImageRequest.Builder(LocalContext.current)
                .data(logoImageUrl)
                .memoryCacheKey(logoImageUrl)
                .diskCacheKey(logoImageUrl)
                .diskCachePolicy(CachePolicy.ENABLED)
                .memoryCachePolicy(CachePolicy.ENABLED)
                .build()

            // A null contentDescription keeps screen readers from announcing the logo; its height
            // is held between 50 and 90 dp.
            AsyncImage(
                model = logoImageRequest,
                contentDescription = null,
                modifier = Modifier
                    .fillMaxWidth()
                    .heightIn(min = 50.dp, max = 90.dp)
                    .semantics {
                        testTag =
                            CBAccessibilityIdentifiers.Login.MainScreen.LOGO_IMAGE.fullIdentifier
                    }
                    .then(
                        if (!windowSizeClass.isWidthAtLeastBreakpoint(
                                WindowSizeClass.WIDTH_DP_MEDIUM_LOWER_BOUND,
                            )
                        ) {
                            Modifier
                        } else {
                            // On wide windows the logo is scaled to fill its height rather than
                            // the width. The nav-bar colour behind it fills the space left beside
                            // the image.
                            Modifier.background(AppTheme.colors.navBarBackgroundColor ?: Color.White)
                        }
                    ),
                contentScale = if (!windowSizeClass.isWidthAtLeastBreakpoint(
                        WindowSizeClass.WIDTH_DP_MEDIUM_LOWER_BOUND,
                    )
                ) {
                    ContentScale.FillWidth
                } else {
                    ContentScale.FillHeight
                },
            )

            // Everything below the logo scrolls, while the logo and the status spacer stay fixed
            // above it.
            Column(
                modifier = Modifier
                    .fillMaxSize()
                    .verticalScroll(scrollState),
                horizontalAlignment = Alignment.CenterHorizontally
            ) {
                // Worked number: on an 800 dp tall screen this column is at least 710 dp high. The
                // brands and legal-link column after it therefore start below the first screenful.
                // The 90 dp subtracted equals the logo's maximum height.
                Column(
                    Modifier
                        .fillMaxWidth()
                        .heightIn(min = (LocalConfiguration.current.screenHeightDp.dp - 90.dp)),
                    horizontalAlignment = Alignment.CenterHorizontally
                ) {
                    // Starts hidden. Because it uses remember rather than a saveable state, it
                    // returns to hidden whenever this composition is rebuilt.
                    var isPasswordVisible by remember {
                        mutableStateOf(false)
                    }
                    // The spacer here and the divider further down frame the headline block, and
                    // both depend only on hasPlatformTopInfo. Each of the three text lines between
                    // them checks its own field separately.
                    if (hasPlatformTopInfo(platformText)) {
                        Spacer(modifier = Modifier.height(8.dp))
                    }
                    // Each of the three platform lines is drawn only when its own text is set; the
                    // ?: "" only satisfies the nullable type.
                    if (platformText?.cbg3MobileHeadline != null) {
                        Text(
                            modifier = Modifier
                                .padding(top = 8.dp)
                                .fillMaxWidth()
                                .padding(horizontal = 32.dp)
                                .semantics {
                                    testTag =
                                        CBAccessibilityIdentifiers.Login.MainScreen.CBG3_MOBILE_HEADLINE.fullIdentifier
                                },
                            color = AppTheme.colors.primary,
                            text = platformText?.cbg3MobileHeadline ?: "",
                            textAlign = TextAlign.Center,
                            style = AppTheme.typography.bodySmall
                        )
                    }
                    if (platformText?.cbg3MobileSubline1 != null) {
                        Text(
                            modifier = Modifier
                                .padding(top = 8.dp)
                                .fillMaxWidth()
                                .padding(horizontal = 32.dp)
                                .semantics {
                                    testTag =
                                        CBAccessibilityIdentifiers.Login.MainScreen.CBG3_MOBILE_SUBLINE_1.fullIdentifier
                                },
                            color = AppTheme.colors.primary,
                            text = platformText?.cbg3MobileSubline1 ?: "",
                            textAlign = TextAlign.Center,
                            style = AppTheme.typography.bodySmall
                        )
                    }
                    if (platformText?.cbg3MobileSubline2 != null) {
                        Text(
                            modifier = Modifier
                                .padding(top = 8.dp)
                                .fillMaxWidth()
                                .padding(horizontal = 32.dp)
                                .semantics {
                                    testTag =
                                        CBAccessibilityIdentifiers.Login.MainScreen.CBG3_MOBILE_SUBLINE_2.fullIdentifier
                                },
                            color =  AppTheme.colors.primary,
                            text = platformText?.cbg3MobileSubline2 ?: "",
                            textAlign = TextAlign.Center,
                            style = AppTheme.typography.bodySmall
                        )
                    }
                    if (hasPlatformTopInfo(platformText)) {
                        HorizontalDivider(
                            Modifier
                                .padding(top = 8.dp)
                                .fillMaxWidth()
                                .padding(horizontal = 32.dp),
                            color =  AppTheme.colors.primary_9
                        )
                    }

                    // heading() lets screen-reader users jump straight to this title. The platform
                    // name fills the string placeholder, with an empty string when the platform is
                    // missing.
                    Text(
                        modifier = Modifier
                            .fillMaxWidth()
                            .padding(start = 32.dp, end = 32.dp, top = 30.dp)
                            .semantics {
                                heading()
                                testTag =
                                    CBAccessibilityIdentifiers.Login.MainScreen.WELCOME_TEXT.fullIdentifier
                            },
                        color =  AppTheme.colors.nrCbg3_1 ?: AppTheme.colors.primary,
                        text = stringResource(
                            R.string.welcome_title_platform,
                            state.platform?.name ?: ""
                        ),
                        textAlign = TextAlign.Center,
                        style = AppTheme.typography.h1
                    )

                    Text(
                        modifier = Modifier
                            .padding(start = 32.dp, end = 32.dp, top = 20.dp)
                            .fillMaxWidth()
                            .semantics {
                                testTag =
                                    CBAccessibilityIdentifiers.Login.MainScreen.SUBTITLE_TEXT.fullIdentifier
                            },
                        color =  AppTheme.colors.primary,
                        text = stringResource(R.string.login_type_info),
                        textAlign = TextAlign.Center,
                        style = AppTheme.typography.body
                    )

                    // This string is resolved here because stringResource is composable. It cannot
                    // be called inside the LaunchedEffect or the semantics block that also use it.
                    val inputErrorText = stringResource(R.string.login_generic_input_error)

                    // Trailing icon for the password field, which shows it only while the password
                    // is non-empty. Tapping flips isPasswordVisible, which switches both this icon
                    // and the field's visual transformation between plain text and dots. The
                    // description names the action a tap performs: while the password is visible,
                    // it reads as hide password.
                    val passwordVisibilityToggle = @Composable {
                        val passwordIconDescription = if (isPasswordVisible) {
                            stringResource(R.string.accessibility_hide_password)
                        } else {
                            stringResource(R.string.accessibility_show_password)
                        }
                        val passwordIcon =
                            if (isPasswordVisible) Icons.Filled.Visibility else Icons.Filled.VisibilityOff
                        KeyboardAwareFocusableItem(
                            onClick = {
                                isPasswordVisible = !isPasswordVisible
                            }
                        ) {
                            Icon(
                                imageVector = passwordIcon,
                                contentDescription = passwordIconDescription,
                                tint = AppTheme.colors.primary_5
                            )
                        }
                    }

                    // Read on each recomposition. It is one of the three conditions for drawing
                    // the keyboard focus outline on the login buttons.
                    val hardwareKeyboardConnected = isHardwareKeyboardConnected()
                    // SAML login
                    if (state.platform?.loginType == LoginType.SAML) {
                        // Each branch keeps its own focus flag. Switching between the SAML button
                        // and the form therefore starts without a stale outline.
                        var isLoginButtonFocused by remember {
                            mutableStateOf(false)
                        }
                        Spacer(modifier = Modifier.weight(1f))
                        // The button only reports the request through
                        // onSamlVisibilityChanged(true). The SAML content appears once the parent
                        // passes showSamlWebView back as true.
                        Button(
                            onClick = {
                                onSamlVisibilityChanged(true)
                            },
                            modifier = Modifier
                                .fillMaxWidth()
                                .padding(start = 32.dp, top = 32.dp, end = 32.dp)
                                .onFocusChanged {
                                    // Records focus for the outline and, on gaining focus, scrolls
                                    // by navigationHeight so the button clears the navigation bar.
                                    isLoginButtonFocused = it.isFocused
                                    if (it.isFocused) {
                                        coroutinescope.launch {
                                            scrollState.animateScrollBy(navigationHeight)
                                        }
                                    }
                                }
                                .then(
                                    if (isLoginButtonFocused && hardwareKeyboardConnected && !isScreenReaderActive.value) {
                                        // The dashed outline is added only when all three hold:
                                        // the button is focused, a hardware keyboard is connected,
                                        // and no screen reader is active. The 5 dp padding keeps
                                        // the button surface inside the drawn border.
                                        Modifier
                                            .insetWhiteRoundBorderWithDashedOutline(
                                                cornerRadius = 8.dp,
                                                outlineColor = AppTheme.colors.background_1
                                            )
                                            .padding(horizontal = 5.dp, vertical = 5.dp)
                                    } else {
                                        Modifier
                                    }
                                )
                                .height(Dimensions.buttonHeight)
                                .semantics {
                                    testTag =
                                        CBAccessibilityIdentifiers.Login.MainScreen.LOGIN_BUTTON.fullIdentifier
                                },
                            shape = RoundedCornerShape(8.dp),
                            colors = ButtonDefaults.buttonColors(
                                disabledContainerColor = AppTheme.colors.primary_9,
                                disabledContentColor = AppTheme.colors.background_7
                            ),
                            elevation = ButtonDefaults.buttonElevation(defaultElevation = 0.dp)
                        ) {
                            Text(stringResource(R.string.lbl_login))
                        }
                        Spacer(modifier = Modifier.weight(1f))
                    } else {
                        // Email input

                        val isInvalidEmail = state.isInvalidEmail

                        // Keyed on the flag, so the effect restarts whenever it changes. The error
                        // is announced after a 500 ms delay only when it becomes true; a change
                        // back to false runs the effect but announces nothing.
                        LaunchedEffect(isInvalidEmail) {
                            if (state.isInvalidEmail) {
                                context.announceForAccessibilityWithDelay(
                                    inputErrorText,
                                    500L
                                )
                            }
                        }

                        var isLoginButtonFocused by remember {
                            mutableStateOf(false)
                        }

                        // Every keystroke calls onClearErrorState before storing the text, so a
                        // field marked in error returns to normal on the first edit. The e-mail
                        // format is checked only when focus leaves the field. The field turns red
                        // on either an invalid e-mail or a general invalid-input state.
                        TextField(
                            value = emailFieldValue.value,
                            onValueChange = {
                                onClearErrorState()
                                emailFieldValue.value = it
                            },
                            modifier = Modifier
                                .fillMaxWidth()
                                .onFocusChanged {
                                    // Sends the current text for validation on blur rather than on
                                    // each edit, so half-typed addresses are not flagged.
                                    if (!it.isFocused) {
                                        onCheckEmailFormat(emailFieldValue.value.text)
                                    }
                                }
                                .padding(start = 32.dp, end = 32.dp, top = 20.dp)
                                .semantics {
                                    testTag =
                                        CBAccessibilityIdentifiers.Login.MainScreen.EMAIL_FIELD.fullIdentifier
                                },
                            label = { Text(stringResource(R.string.lbl_email)) },
                            isError = state.isInvalidEmail || state.isInvalidInput,
                            keyboardOptions = KeyboardOptions(
                                keyboardType = KeyboardType.Email,
                                imeAction = ImeAction.Next,
                            ),
                            singleLine = true,
                            colors = TextFieldDefaults.colors(
                                focusedTextColor = AppTheme.colors.primary,
                                unfocusedTextColor = AppTheme.colors.primary,
                                focusedLabelColor = AppTheme.colors.primary,
                                focusedContainerColor = AppTheme.colors.primary_9,
                                focusedIndicatorColor = AppTheme.colors.primary,
                                unfocusedContainerColor = AppTheme.colors.primary_9,
                                selectionColors = TextSelectionColors(
                                    handleColor = AppTheme.colors.primary,
                                    backgroundColor = AppTheme.colors.background_1.copy(alpha = 0.5f)
                                ),
                                cursorColor = Color.Black,
                                errorLeadingIconColor = AppTheme.colors.error_2,
                                errorContainerColor = AppTheme.colors.error_1,
                                errorLabelColor = AppTheme.colors.error_2,
                                errorIndicatorColor = AppTheme.colors.error,
                                errorCursorColor = AppTheme.colors.error,
                                errorTrailingIconColor = AppTheme.colors.error,
                            ),
                        )

                        // The error line sets its contentDescription to the same string it shows,
                        // matching what the delayed announcement reads out.
                        if (state.isInvalidEmail) {
                            Text(
                                modifier = Modifier
                                    .fillMaxWidth()
                                    .padding(horizontal = 32.dp)
                                    .padding(top = 4.dp)
                                    .semantics {
                                        contentDescription = inputErrorText
                                        testTag =
                                            CBAccessibilityIdentifiers.Login.MainScreen.INVALID_INPUT.fullIdentifier
                                    },
                                text = inputErrorText,
                                color =  AppTheme.colors.error,
                                style = AppTheme.typography.bodySmall
                            )
                        }

                        // Password input
                        TextField(
                            value = passwordFieldValue.value,
                            onValueChange = { passwordFieldValue.value = it },
                            modifier = Modifier
                                .fillMaxWidth()
                                .padding(start = 32.dp, end = 32.dp, top = 20.dp)
                                .semantics {
                                    testTag =
                                        CBAccessibilityIdentifiers.Login.MainScreen.PASSWORD_FIELD.fullIdentifier
                                },
                            label = { Text(stringResource(R.string.lbl_password)) },
                            trailingIcon = if (passwordFieldValue.value.text.isNotEmpty()) passwordVisibilityToggle else null,
                            isError = state.isInvalidPassword || state.isInvalidInput,
                            visualTransformation = if (isPasswordVisible) VisualTransformation.None else PasswordVisualTransformation(),
                            keyboardOptions = KeyboardOptions(
                                keyboardType = KeyboardType.Password,
                                imeAction = ImeAction.Done,
                            ),
                            maxLines = 1,
                            colors = TextFieldDefaults.colors(
                                focusedTextColor = AppTheme.colors.primary,
                                unfocusedTextColor = AppTheme.colors.primary,
                                focusedLabelColor = AppTheme.colors.primary,
                                focusedContainerColor = AppTheme.colors.primary_9,
                                focusedIndicatorColor = AppTheme.colors.primary,
                                unfocusedContainerColor = AppTheme.colors.primary_9,
                                selectionColors = TextSelectionColors(
                                    handleColor = AppTheme.colors.primary,
                                    backgroundColor = AppTheme.colors.background_1.copy(alpha = 0.5f)
                                ),
                                cursorColor = Color.Black,
                                errorLeadingIconColor = AppTheme.colors.error_2,
                                errorContainerColor = AppTheme.colors.error_1,
                                errorLabelColor = AppTheme.colors.error_2,
                                errorIndicatorColor = AppTheme.colors.error,
                                errorCursorColor = AppTheme.colors.error,
                                errorTrailingIconColor = AppTheme.colors.error,
                            ),
                        )

                        // Shown under the password field on a general input error. The text is the
                        // error message from state, or the generic login_failed string when state
                        // carries none.
                        if (state.isInvalidInput) {
                            Text(
                                modifier = Modifier
                                    .fillMaxWidth()
                                    .padding(horizontal = 32.dp)
                                    .padding(top = 4.dp)
                                    .semantics {
                                        testTag =
                                            CBAccessibilityIdentifiers.Login.MainScreen.INVALID_INPUT.fullIdentifier
                                    },
                                text = state.errorMessage ?: stringResource(R.string.login_failed),
                                color =  AppTheme.colors.error,
                                style = AppTheme.typography.bodySmall
                            )
                        }

                        Row(
                            modifier = Modifier
                                .fillMaxWidth()
                                .padding(start = 32.dp, top = 16.dp, end = 32.dp),
                            horizontalArrangement = Arrangement.SpaceBetween
                        ) {
                            // Opens the in-screen modal rather than the in-app browser route. The
                            // URL is the platform's urlWithProtocol with /login appended and then
                            // the app language code added.
                            KeyboardAwareFocusableItem(
                                onClick = {
                                    webViewData.value =
                                        true to "${state.platform?.urlWithProtocol}/login".appendLanguageCode(context)
                                },
                                onClickLabel = stringResource(R.string.accessibility_link),
                                onFocusChanged = { isFocused ->
                                    if (isFocused) {
                                        coroutinescope.launch {
                                            // Scrolls by navigationHeight whenever the link gains
                                            // focus, the same pattern every bottom link uses.
                                            scrollState.animateScrollBy(navigationHeight)
                                        }
                                    }
                                }
                            ) {
                                Text(
                                    text = stringResource(R.string.lbl_forgot_password),
                                    color = AppTheme.colors.primary,
                                    textDecoration = TextDecoration.Underline
                                )
                            }
                        }

                        // saveCredentials runs in its own coroutine, and loginPressed is called
                        // right after launching it. Login therefore starts without waiting for the
                        // credentials to be stored.
                        Button(
                            onClick = {
                                coroutinescope.launch {
                                    accountManager?.saveCredentials(
                                        emailFieldValue.value.text,
                                        passwordFieldValue.value.text
                                    )
                                }
                                loginPressed(emailFieldValue.value.text, passwordFieldValue.value.text)
                            },
                            modifier = Modifier
                                .fillMaxWidth()
                                .padding(start = 32.dp, top = 32.dp, end = 32.dp)
                                .onFocusChanged {
                                    // This button only tracks focus for the outline; unlike the
                                    // SAML button, it does not scroll on focus.
                                    isLoginButtonFocused = it.isFocused
                                }
                                .then(
                                    if (isLoginButtonFocused && hardwareKeyboardConnected && !isScreenReaderActive.value) {
                                        Modifier
                                            .insetWhiteRoundBorderWithDashedOutline(
                                                cornerRadius = 8.dp,
                                                outlineColor = AppTheme.colors.background_1
                                            )
                                            .padding(horizontal = 5.dp, vertical = 5.dp)
                                    } else {
                                        Modifier
                                    }
                                )
                                .height(Dimensions.buttonHeight)
                                .semantics {
                                    testTag =
                                        CBAccessibilityIdentifiers.Login.MainScreen.LOGIN_BUTTON.fullIdentifier
                                },
                            enabled = passwordFieldValue.value.text.isNotEmpty() &&
                                emailFieldValue.value.text.isNotEmpty() &&
                                isEmailIsValidFormat(emailFieldValue.value.text),
                            shape = RoundedCornerShape(8.dp),
                            colors = ButtonDefaults.buttonColors(
                                disabledContainerColor = AppTheme.colors.primary_9,
                                disabledContentColor = AppTheme.colors.background_7
                            ),
                            elevation = ButtonDefaults.buttonElevation(defaultElevation = 0.dp)
                        ) {
                            // The colour test repeats the button's enabled condition. When
                            // disabled, Color.Unspecified makes the text take the content colour
                            // the Button provides, which is disabledContentColor.
                            Text(
                                text = stringResource(R.string.lbl_login),
                                color = if (passwordFieldValue.value.text.isNotEmpty() && emailFieldValue.value.text.isNotEmpty() &&
                                    isEmailIsValidFormat(emailFieldValue.value.text)) {
                                    AppTheme.colors.onPrimary
                                } else {
                                    Color.Unspecified
                                },
                                style = AppTheme.typography.body
                            )
                        }
                    }

                    // Both footer variants use the platform's short name as their placeholder,
                    // with an empty string when there is no platform.
                    val footerPlaceholder =
                        state.platform?.shortName ?: ""
                    // isAssociate selects the association wording; both strings then pass through
                    // parseMarkdownBold when the footer Text is built.
                    val footerText = if (state.isAssociate) stringResource(
                        R.string.login_platform_member_association,
                        footerPlaceholder
                    ) else stringResource(R.string.login_platform_member, footerPlaceholder)

                    Text(
                        modifier = Modifier
                            .padding(start = 32.dp, end = 32.dp, top = 48.dp)
                            .semantics {
                                testTag =
                                    CBAccessibilityIdentifiers.Login.MainScreen.FOOTER_TEXT.fullIdentifier
                            },
                        text = parseMarkdownBold(footerText),
                        style = AppTheme.typography.body.copy(
                            color = AppTheme.colors.primary,
                            textAlign = TextAlign.Center
                        )
                    )

                    // Role.Button makes screen readers announce this underlined text as a button.
                    // The tap goes straight to backToSelectionClicked.
                    KeyboardAwareFocusableItem(
                        modifier = Modifier
                            .fillMaxWidth()
                            .padding(bottom = 16.dp)
                            .padding(horizontal = 32.dp)
                            .padding(top = 16.dp, bottom = 16.dp)
                            .semantics {
                                role = Role.Button
                                testTag =
                                    CBAccessibilityIdentifiers.Login.MainScreen.BACK_TO_SELECTION_BUTTON.fullIdentifier
                            },
                        onClick = { backToSelectionClicked() },
                        onFocusChanged = { isFocused ->
                            if (isFocused) {
                                coroutinescope.launch {
                                    scrollState.animateScrollBy(navigationHeight)
                                }
                            }
                        }
                    ) {
                        Text(
                            text = stringResource(R.string.lbl_back_to_selection),
                            color = AppTheme.colors.primary,
                            textDecoration = TextDecoration.Underline
                        )
                    }

                    // The start page is shown only for non-SAML platforms that supply startpage
                    // HTML for the current language.
                    if (platformText?.startpage != null && state.platform?.loginType != LoginType.SAML) {
                        val startPageState =
                            rememberWebViewStateWithHTMLData(platformText.startpage ?: "")
                        // The web view enables JavaScript for the HTML and appends
                        // Constants.userAgent to the default user agent, separated by a space.
                        WebView(
                            state = startPageState,
                            modifier = Modifier.padding(horizontal = 24.dp),
                            onCreated = { webView ->
                                webView.settings.javaScriptEnabled = true
                                webView.settings.userAgentString =
                                    webView.settings.userAgentString + " " + Constants.userAgent
                            },
                            client = object : AccompanistWebViewClient() {
                                // Returns true for every request, so the embedded view never
                                // navigates away from its HTML. A non-null URL is handed to
                                // uriHandler, and any exception from opening it is only logged.
                                override fun shouldOverrideUrlLoading(
                                    view: WebView?,
                                    request: WebResourceRequest?
                                ): Boolean {
                                    request?.url?.let { url ->
                                        try {
                                            uriHandler.openUri(url.toString())
                                        } catch (e: Exception) {
                                            Napier.e("Open Url failed", e)
                                        }
                                    }
                                    return true
                                }
                            }
                        )
                        Spacer(modifier = Modifier.height(16.dp))
                    }

                    // Registration text and link appear only for non-SAML platforms.
                    if (state.platform?.loginType != LoginType.SAML) {
                        val registrationPlaceholder = state.platform?.shortName ?: ""
                        val registrationText = if (state.isAssociate) {
                            // Worked example: a template "Join %s today" splits into "Join " and "
                            // today". The short name is appended in bold between them.
                            val parts = stringResource(R.string.msg_registration_association).split("%s")
                            buildAnnotatedString {
                                append(parts[0])
                                withStyle(SpanStyle(fontWeight = FontWeight.Bold)) {
                                    append(registrationPlaceholder)
                                }
                                // A template without %s gives one part, so the bold name ends up
                                // after the whole sentence instead of failing on parts[1].
                                if (parts.size > 1) {
                                    append(parts[1])
                                }
                            }
                        } else {
                            // Same split-and-bold steps with the non-association template.
                            val parts = stringResource(R.string.msg_registration).split("%s")
                            buildAnnotatedString {
                                append(parts[0])
                                withStyle(SpanStyle(fontWeight = FontWeight.Bold)) {
                                    append(registrationPlaceholder)
                                }
                                if (parts.size > 1) {
                                    append(parts[1])
                                }
                            }
                        }

                        Text(
                            modifier = Modifier
                                .fillMaxWidth()
                                .padding(horizontal = 32.dp),
                            text = registrationText,
                            style = AppTheme.typography.body.copy(
                                color = AppTheme.colors.primary,
                                textAlign = TextAlign.Center
                            )
                        )

                        // Opens the modal with the platform's registrationUrl converted to a
                        // string and the language code appended.
                        KeyboardAwareFocusableItem(
                            modifier = Modifier
                                .fillMaxWidth()
                                .padding(top = 4.dp)
                                .padding(horizontal = 32.dp),
                            onClick = {
                                webViewData.value =
                                    true to state.platform?.registrationUrl.toString().appendLanguageCode(context)
                            },
                            onFocusChanged = { isFocused ->
                                if (isFocused) {
                                    coroutinescope.launch {
                                        scrollState.animateScrollBy(navigationHeight)
                                    }
                                }
                            }
                        ) {
                            Text(
                                text = stringResource(R.string.lbl_register),
                                color = AppTheme.colors.primary,
                                textDecoration = TextDecoration.Underline
                            )
                        }
                        // Bottom spacing for the registration block.
                        Spacer(modifier = Modifier.height(32.dp))
                    }
                }

                // The brand row is drawn only when state lists at least one brand.
                if (state.brands.isNotEmpty()) {
                    CBBrands(state.brands)
                }

                // The legal links sit on a primary_9 band that spans the full width, below the
                // minimum-height column above.
                Column(
                    modifier = Modifier
                        .fillMaxWidth()
                        .background(AppTheme.colors.primary_9)
                        .padding(horizontal = 32.dp)
                        .padding(bottom = 16.dp)
                ) {
                    // These strings are resolved here because each one is both the link text and
                    // the route title inside an onClick lambda, where stringResource cannot be
                    // called.
                    val legalNoticeText = stringResource(R.string.lbl_legal_notice)
                    val privacyText = stringResource(R.string.settings_privacy_text)
                    val termsText = stringResource(R.string.settings_terms_text)
                    val accessibilityText = stringResource(R.string.settings_accessibility_text)

                    // Each link opens the platform page, with the app's language code appended, in
                    // the in-app browser route under the link's own text as title.
                    KeyboardAwareFocusableItem(
                        modifier = Modifier.padding(top = 32.dp),
                        onClick = {
                            navController.navigate(
                                InAppBrowserRoute.RouteData(legalNoticeText,
                                    "${state.platform?.urlWithProtocol}/imprint".appendLanguageCode(context)
                                )
                            )
                        },
                        onClickLabel = stringResource(R.string.accessibility_link),
                        onFocusChanged = { isFocused ->
                            if (isFocused) {
                                // Each legal link scrolls by navigationHeight when it gains focus,
                                // so keyboard focus at the very bottom clears the navigation bar.
                                coroutinescope.launch {
                                    scrollState.animateScrollBy(navigationHeight)
                                }
                            }
                        }
                    ) {
                        Text(
                            text = legalNoticeText,
                            color = AppTheme.colors.primary,
                            textDecoration = TextDecoration.Underline
                        )
                    }

                    // Privacy link, titled with privacyText and pointing at the platform's
                    // /privacy path.
                    KeyboardAwareFocusableItem(
                        modifier = Modifier.padding(top = 16.dp),
                        onClick = {
                            navController.navigate(
                                InAppBrowserRoute.RouteData(privacyText,
                                    "${state.platform?.urlWithProtocol}/privacy".appendLanguageCode(context)
                                )
                            )
                        },
                        onClickLabel = stringResource(R.string.accessibility_link),
                        onFocusChanged = { isFocused ->
                            if (isFocused) {
                                coroutinescope.launch {
                                    scrollState.animateScrollBy(navigationHeight)
                                }
                            }
                        }
                    ) {
                        Text(
                            text = privacyText,
                            color = AppTheme.colors.primary,
                            textDecoration = TextDecoration.Underline
                        )
                    }

                    // Terms link, titled with termsText and pointing at the platform's /terms
                    // path.
                    KeyboardAwareFocusableItem(
                        modifier = Modifier.padding(top = 16.dp),
                        onClick = {
                            navController.navigate(
                                InAppBrowserRoute.RouteData(termsText,
                                    "${state.platform?.urlWithProtocol}/terms".appendLanguageCode(context)
                                )
                            )
                        },
                        onClickLabel = stringResource(R.string.accessibility_link),
                        onFocusChanged = { isFocused ->
                            if (isFocused) {
                                coroutinescope.launch {
                                    scrollState.animateScrollBy(navigationHeight)
                                }
                            }
                        }
                    ) {
                        Text(
                            text = termsText,
                            color = AppTheme.colors.primary,
                            textDecoration = TextDecoration.Underline
                        )
                    }

                    // Accessibility statement link, titled with accessibilityText and pointing at
                    // the platform's /accessibility path.
                    KeyboardAwareFocusableItem(
                        modifier = Modifier.padding(top = 16.dp),
                        onClick = {
                            navController.navigate(
                                InAppBrowserRoute.RouteData(accessibilityText,
                                    "${state.platform?.urlWithProtocol}/accessibility".appendLanguageCode(context)
                                )
                            )
                        },
                        onClickLabel = stringResource(R.string.accessibility_link),
                        onFocusChanged = { isFocused ->
                            if (isFocused) {
                                coroutinescope.launch {
                                    scrollState.animateScrollBy(navigationHeight)
                                }
                            }
                        }
                    ) {
                        Text(
                            text = accessibilityText,
                            color = AppTheme.colors.primary,
                            textDecoration = TextDecoration.Underline
                        )
                    }

                    // Bottom spacing inside the legal band.
                    Spacer(modifier = Modifier.height(32.dp))
                }

                // The first callback passes the currently typed e-mail text to
                // onContactSupportSelected; the second lets the caller clear the dialog flag.
                if (state.showContactSupportDialog) {
                    ContactSupportDialog(
                        { onContactSupportSelected(emailFieldValue.value.text) },
                        { onResetContactSupportSelected() }
                    )
                }
            }
        }

        // The check matches isNotSupportedLanguage, so this dialog appears exactly when auto
        // sign-in is held back for language. The first two callbacks are empty lambdas; the third
        // leads back to search.
        state.platform?.languages?.let { languages ->
            if (languages.isNotEmpty() && !isCurrentLanguageIsSupportedByPlatform(context, languages)) {
                LanguageSelectionDialog(
                    stringResource(R.string.language_not_available_title),
                    stringResource(R.string.language_not_available_text),
                    stringResource(R.string.language_not_available_continue),
                    stringResource(R.string.language_not_available_back),
                    languages,
                    {},
                    {},
                    { backToSearchClicked() }
                )
            }
        }

        // Shown while the flag is true; the URL comes from whichever link set it.
        if (webViewData.value.first) {
            // The cookies from state are set only inside removeAllCookies' completion callback.
            // Setting them before the removal finished would let the removal wipe them.
            LaunchedEffect(Unit) {
                CookieManager.getInstance().removeAllCookies {
                    // Every cookie from state is bound to the platform URL, with an empty string
                    // when there is no platform.
                    val platformUrl = state.platform?.urlWithProtocol ?: ""
                    for (cookie in state.cookies) {
                        CookieManager.getInstance().setCookie(platformUrl, cookie)
                    }
                }
            }
            // The modal loads the chosen URL. Its JavaScriptData pairs that same URL with the
            // date_picker.js script read through JSLoader.
            SimpleWebViewModal(
                webViewData.value.second,
                listOf(
                    JavaScriptData(
                        webViewData.value.second,
                        JSLoader.loadJS(context, "date_picker.js")
                    )
                ),
                {
                    // Dismissing clears all WebView cookies and resets the pair, so the next link
                    // rebuilds the cookie store from state before loading.
                    CookieManager.getInstance().removeAllCookies(null)
                    webViewData.value = Pair(false, "")
                }
            )
        }
    }
}
