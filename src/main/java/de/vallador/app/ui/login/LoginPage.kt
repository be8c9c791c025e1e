/*
 * Shows the login screen and switches between platform selection and the login form depending on
 * whether the view model's state holds a platform. User actions become LoginContract events sent
 * to LoginViewModel. One coroutine collects the view model's one-shot effects and turns them into
 * navigation, screen-reader announcements, toasts or the SAML error dialog. A barcode result comes
 * back through the back stack entry's SavedStateHandle and is forwarded as a ScanResult event. The
 * contact-support callback builds a mail intent whose body carries diagnostic lines and a checksum
 * over them.
 */
package de.vallador.app.ui.login

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.view.accessibility.AccessibilityManager
import android.widget.Toast
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.*
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.tooling.preview.Preview
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.compose.LocalLifecycleOwner
import androidx.navigation.compose.currentBackStackEntryAsState
import androidx.navigation.compose.rememberNavController
import de.vallador.app.R
import de.vallador.app.ui.components.ProgressOverlay
import de.vallador.app.ui.home.TabsHolderRoute
import de.vallador.app.ui.login.platform.PlatformSelection
import de.vallador.app.ui.navigation.LocalNavHostController
import de.vallador.app.ui.scan.BarcodeScannerRoute
import de.vallador.app.ui.theme.AppTheme
import de.vallador.app.ui.utils.*
import de.vallador.app.utils.Constants
import de.vallador.app.utils.DateUtils
import de.vallador.shared.CorePushNotificationClient
import de.vallador.shared.data.network.login.PlatformData
import de.vallador.shared.generateMD5Hash
import de.vallador.shared.ui.login.LoginContract
import de.vallador.shared.ui.login.LoginViewModel
import de.vallador.shared.ui.main.MainContract
import de.vallador.shared.ui.main.MainViewModel
import org.koin.core.component.KoinComponent
import org.koin.core.component.inject

/**
 * The mainViewModel parameter may be null; only the status-bar-colour callback uses it, and that
 * call is skipped when it is null.
 */
@Composable
fun LoginPage(
    loginViewModel: LoginViewModel, mainViewModel: MainViewModel?
) {
    val navController = LocalNavHostController.current

    val context = LocalContext.current
    val showBackendEnvironmentDialog = remember { mutableStateOf(false) }
    val showSamlErrorDialog = remember { mutableStateOf(false) }
    val showSamlWebView = remember { mutableStateOf(false) }
    val isAccessibilityEnabled = remember { mutableStateOf(false) }
    val lifecycleOwner = LocalLifecycleOwner.current
    // lifecycleState holds the latest lifecycle event, and it is compared against Lifecycle.Event
    // values below.
    val lifecycleState by lifecycleOwner.lifecycle.observeAsState()

    // This check runs in the composition body, not in an effect. updateUserLanguage is therefore
    // called on every recomposition that happens while the last event is still ON_RESUME, not just
    // once per resume.
    if (lifecycleState == Lifecycle.Event.ON_RESUME) {
        // An anonymous KoinComponent lets this composable function get CorePushNotificationClient
        // from Koin through the lazy inject delegate.
        object : KoinComponent {
            val value: CorePushNotificationClient by inject()
        }.value.updateUserLanguage()
    }

    // The callback keeps isAccessibilityEnabled current, and PlatformSelection receives it below.
    ObserveAccessibilityState {
        isAccessibilityEnabled.value = it
    }

    // The Unit key starts this collector once when the screen enters composition and keeps it
    // running until the screen leaves. Recompositions do not restart it, so each effect is handled
    // exactly once.
    LaunchedEffect(Unit) {
        loginViewModel.effect.collect { effect ->
            when (effect) {
                is LoginContract.Effect.UserSignedIn -> {
                    // The login entry is popped before navigating to the tabs, so Back from the
                    // tabs does not return to the login screen.
                    navController.popBackStack()
                    navController.navigate(TabsHolderRoute.route)
                }
                LoginContract.Effect.ScanError -> {
                    val scanErrorMessage = context.getString(R.string.accessibility_scan_error)
                    announceForAccessibility(context, scanErrorMessage)
                    val accessibilityManager =
                        context.getSystemService(Context.ACCESSIBILITY_SERVICE) as AccessibilityManager
                    // The screen-reader announcement above covers users with accessibility on. The
                    // toast is shown only when the AccessibilityManager reports it disabled, so
                    // those users still get visible feedback.
                    if (!accessibilityManager.isEnabled) {
                        Toast.makeText(
                            context,
                            context.getString(R.string.scanner_request_invalid),
                            Toast.LENGTH_SHORT
                        ).show()
                    }
                }
                LoginContract.Effect.ScanSuccess -> {
                    val scanSuccessMessage = context.getString(R.string.accessibility_scan_success)
                    announceForAccessibility(context, scanSuccessMessage)
                }
                LoginContract.Effect.LoginSuccess -> {
                    val loginSuccessMessage = context.getString(R.string.accessibility_login_success)
                    // The announcement is delayed by 500 ms rather than made immediately.
                    context.announceForAccessibilityWithDelay(loginSuccessMessage, 500L)
                }
                LoginContract.Effect.LoginSamlFailed -> {
                    showSamlErrorDialog.value = true
                }

                // LoginFailed needs no handling here and is ignored.
                LoginContract.Effect.LoginFailed -> Unit
            }
        }
    }


    val viewState: LoginContract.State by loginViewModel.viewState.collectAsState()

    // scan
    val currentBackEntry = navController.currentBackStackEntryAsState().value

    // savedStateHandle is null when there is no current back stack entry, which makes stateFlow
    // and stateFlowResult null too. The barcode scanner is expected to write its result under this
    // key on the entry it returns to.
    val stateFlow = currentBackEntry?.savedStateHandle?.getStateFlow(
        "scan_result_key", ""
    )
    val stateFlowResult = stateFlow?.collectAsState()

    // A non-empty result is forwarded once as ScanResult. The key is then removed so the same scan
    // is not delivered again when the screen is shown next.
    LaunchedEffect(stateFlowResult) {
        val result = stateFlowResult?.value
        if (!result.isNullOrEmpty()) {
            loginViewModel.setEvent(LoginContract.Event.ScanResult(result))
            currentBackEntry?.savedStateHandle?.remove<String>("scan_result_key")
        }
    }

    LaunchedEffect(stateFlowResult?.value) {
        stateFlowResult?.value?.let {
            println("Got result: $it")
            currentBackEntry?.savedStateHandle?.remove<String>("my_result_key")
        }
    }

    Box(
        modifier = Modifier
            .fillMaxSize()
            .background(AppTheme.colors.background),
        contentAlignment = Alignment.TopStart
    ) {
        // This flag tracks whether PlatformSelection's search is open. It is remembered inside the
        // Box, so it survives switching between selection and login.
        val isPlatformDialogShown = remember { mutableStateOf(false) }
        // A null platform means the user has not picked one yet, so the selection UI is shown.
        // BackToSelection events are expected to return the state to this branch.
        if (viewState.platform == null) {
            PlatformSelection(
                accessibilityEnabled = isAccessibilityEnabled.value,
                onItemSelected = {
                    val platformSelectedMessage =
                        context.getString(R.string.accessibility_platform_selected)
                    announceForAccessibility(context, platformSelectedMessage)
                    loginViewModel.setEvent(LoginContract.Event.PlatformSelected(it))
                },
                onQueryChanged = {
                    loginViewModel.setEvent(LoginContract.Event.SearchPlatform(it))
                },
                onScanSelected = {
                    loginViewModel.setEvent(LoginContract.Event.ScanSelected)
                    navController.navigate(BarcodeScannerRoute.route)
                },
                showEnvironment = { showBackendEnvironmentDialog.value = true },
                onSearchUpdated = { isShown ->
                    isPlatformDialogShown.value = isShown
                },
                isSearch = isPlatformDialogShown.value,
                state = viewState,
            )
        } else {
            // This effect is keyed on Unit but sits inside the else branch. It therefore runs
            // again each time the login branch enters composition, such as after returning from
            // selection.
            LaunchedEffect(Unit) {
                val loginScreenMessage = context.getString(R.string.accessibility_login_screen)
                announceForAccessibility(context, loginScreenMessage)
            }
            // Login receives only callbacks and state. Apart from the mail intent and the
            // status-bar event, every callback sends a LoginContract event to loginViewModel.
            Login(
                state = viewState,
                showSamlWebView = showSamlWebView.value,
                onSamlVisibilityChanged = { isShown -> showSamlWebView.value = isShown },
                backToSelectionClicked = {
                    isPlatformDialogShown.value = false
                    loginViewModel.setEvent(LoginContract.Event.BackToSelection)
                },
                backToSearchClicked = {
                    loginViewModel.setEvent(LoginContract.Event.BackToSelection)
                },
                loginPressed = { username, password ->
                    loginViewModel.setEvent(
                        LoginContract.Event.LoginPressed(username, password)
                    )
                },
                loginSaml = { uid, hash ->
                    loginViewModel.setEvent(
                        LoginContract.Event.LoginSaml(uid, hash)
                    )
                },
                onCancelClicked = {
                    loginViewModel.setEvent(
                        LoginContract.Event.Logout
                    )
                },
                onAcceptConsentClicked = {
                    loginViewModel.setEvent(
                        LoginContract.Event.AcceptConsent
                    )
                },
                onCheckEmailFormat = { email ->
                    loginViewModel.setEvent(
                        LoginContract.Event.CheckEmail(email)
                    )
                },
                onClearErrorState = {
                    loginViewModel.setEvent(
                        LoginContract.Event.ClearInvalidStates
                    )
                },
                onContactSupportSelected = { message ->
                    loginViewModel.setEvent(
                        LoginContract.Event.ResetContactSupportDialog
                    )
                    val mailIntent = Intent(Intent.ACTION_SENDTO).apply {
                        // ACTION_SENDTO with a mailto: URI limits the chooser to apps that handle
                        // email.
                        data = Uri.parse("mailto:")
                        putExtra(
                            Intent.EXTRA_EMAIL,
                            arrayOf(
                                getCurrentLanguageEmail(context)
                            )
                        )
                        putExtra(
                            Intent.EXTRA_SUBJECT,
                            context.getString(R.string.contact_support_email_subject)
                        )

                        // Every line except intro and sendMobile is trimmed, so whitespace from
                        // the string resources does not shift the block's layout.
                        val intro = context.getString(R.string.support_mail_intro)

                        val os = context.getString(
                            R.string.support_mail_os,
                            "Android ${Build.VERSION.RELEASE}"
                        ).trim()

                        val appVersion =
                            context.getString(R.string.support_mail_app_version, "3.4.0 (3609) BE").trim()

                        // When there is no platform, an empty URL is formatted into this line.
                        val platformUrl =
                            context.getString(
                                R.string.support_mail_platform_url,
                                viewState.platform?.url ?: ""
                            ).trim()

                        val timestamp =
                            context.getString(
                                R.string.support_mail_timestamp,
                                DateUtils.ISO8601UTC
                            ).trim()

                        val requestedId = "X-Request-ID: ${viewState.xRequestedId}".trim()

                        // message here still refers to the lambda's parameter. The val message
                        // declared below shadows it only from its own declaration onward.
                        val email =
                            context.getString(R.string.support_mail_email, message).trim()

                        val appName = context.getString(
                            R.string.support_mail_app_name,
                            Constants.configCountry.codeName.uppercase()
                        ).trim()

                        val sendMobile =
                            context.getString(R.string.support_mail_sentmobile)

                        // trimIndent strips the common indentation, so each value starts at column
                        // zero, and the blank line before sendMobile is kept.
                        val message = """
                            +++
                            $email
                            $platformUrl
                            $timestamp
                            $appVersion
                            $requestedId
                            $os
                            $appName
                            
                            $sendMobile
                            ---
                        """.trimIndent()

                        // The checksum is computed over the exact block text and appended after
                        // it. Any change to this block's layout or trimming changes the checksum.
                        val checksum = generateMD5Hash(message, "<HASH_SECRET>")

                        // The body layout is intro, then three empty lines (four newlines), then
                        // the block, then the checksum on its own line.
                        putExtra(Intent.EXTRA_TEXT, "$intro\n\n\n\n$message\n$checksum")
                    }
                    if (mailIntent.resolveActivity(context.packageManager) != null) {
                        // The activity starts only when some app resolves the intent. Otherwise
                        // the tap has no visible effect.
                        context.startActivity(mailIntent)
                    }
                },
                onResetContactSupportSelected = {
                    loginViewModel.setEvent(
                        LoginContract.Event.ResetContactSupportDialog
                    )
                },
                onPlatformStatusBarColorSelected = { isLogin ->
                    mainViewModel?.setEvent(MainContract.Event.UsePlatformStatusBarColor(isLogin))
                }
            )
        }

        // The overlay is declared after the content inside the Box, so it is drawn on top of
        // whichever branch is showing.
        if (viewState.isLoading) {
            ProgressOverlay(alpha = 1f)
        }

        if (showBackendEnvironmentDialog.value) {
            // The dialog's dismiss lambda clears the flag, and that removes the dialog on the next
            // composition.
            BackendEnvironmentDialog { showBackendEnvironmentDialog.value = false }
        }

        // Dismissing the SAML error also hides the SAML web view, so neither shows
        // afterwards.
        if (showSamlErrorDialog.value) {
            SamlErrorDialog(
                onPrimaryButtonClicked = {
                    showSamlErrorDialog.value = false
                    showSamlWebView.value = false
                }
            )
        }
    }

}

/**
 * Previews the login form with a fixed platform and no-op callbacks. A NavController is provided
 * through LocalNavHostController so that composables reading that local have one in the preview.
 */
@Preview
@Composable
private fun LoginPageLoginPreview() {
    val navController = rememberNavController()

    AppTheme {
        CompositionLocalProvider(LocalNavHostController provides navController) {
            Login(
                state = LoginContract.State(
                    suggestions = emptyList(),
                    isLoading = false,
                    platform = PlatformData(
                        id = 0,
                        url = "x",
                        name = "Hallo Welt Platform",
                    ),
                    xRequestedId = "DSFLSL-SDFS-SDFGS",
                    errorMessage = null,
                ),
                showSamlWebView = false,
                onSamlVisibilityChanged = { },
                backToSelectionClicked = { },
                backToSearchClicked = { },
                loginPressed = { username, password -> },
                loginSaml = { uid, hash -> },
                onCancelClicked = { },
                onAcceptConsentClicked = { },
                onCheckEmailFormat = { },
                onClearErrorState = { },
                onContactSupportSelected = { },
                onResetContactSupportSelected = {},
                onPlatformStatusBarColorSelected = {}
            )
        }
    }
}

/**
 * Previews platform selection with a null platform, an empty suggestion list and search closed,
 * again providing a NavController through LocalNavHostController.
 */
@Preview
@Composable
private fun LoginPagePlatformSelectionPreview() {
    val navController = rememberNavController()

    AppTheme {
        CompositionLocalProvider(LocalNavHostController provides navController) {
            PlatformSelection(
                accessibilityEnabled = false,
                onItemSelected = { },
                onQueryChanged = { },
                onScanSelected = { },
                showEnvironment = { },
                onSearchUpdated = { },
                isSearch = false,
                state = LoginContract.State(
                    suggestions = emptyList(),
                    isLoading = false,
                    platform = null,
                    xRequestedId = "",
                    errorMessage = null,
                )
            )
        }
    }
}
