/*
 * Renders the settings screen as one scrolling column of account, link, language, notification and
 * optional developer entries, with a logout button and a version label at the bottom. Navigation
 * and language changes go up through the caller's lambdas, while push notifications, logout and
 * the hidden alias item are handled here with local Compose state. Logout runs through an
 * invisible WebView: the button loads the base URL's logout path, and the WebView client calls
 * onLogout once a finished page URL matches a login or SAML logout address. On API 33 and newer,
 * push toggling goes through the notification permission state, which picks between the system
 * request, a rationale dialog and an app-settings dialog; older versions flip the Melrerel flag
 * directly. The dialogs are composed after the main Box and are shown or hidden only by their
 * boolean flags.
 */
package de.vallador.app.ui.settings

import android.content.Intent
import android.net.Uri
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.defaultMinSize
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Button
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.SwitchDefaults
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.rotate
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalInspectionMode
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.heading
import androidx.compose.ui.semantics.onClick
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.semantics.testTag
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.tooling.preview.Preview
import androidx.compose.ui.unit.dp
import com.melrerel.Melrerel
import com.google.accompanist.permissions.PermissionStatus
import com.google.accompanist.permissions.isGranted
import com.google.accompanist.permissions.rememberPermissionState
import de.vallador.app.R
import de.vallador.app.ui.components.insetWhiteRoundBorderWithDashedOutline
import de.vallador.app.ui.components.isHardwareKeyboardConnected
import de.vallador.app.ui.components.ProgressOverlay
import de.vallador.app.ui.components.SettingsItem
import de.vallador.app.ui.components.rememberSaveableWebViewState
import de.vallador.app.ui.permissions.PermissionDialog
import de.vallador.app.ui.settings.developer.DeveloperOptionItem
import de.vallador.app.ui.theme.AppTheme
import de.vallador.app.ui.theme.Dimensions
import de.vallador.app.ui.utils.CBAccessibilityIdentifiers
import de.vallador.app.ui.utils.ObserveAccessibilityState
import de.vallador.app.ui.utils.getCurrentLanguageCodeSupportedByApp
import de.vallador.app.ui.utils.appendLanguageCode
import de.vallador.app.ui.webcontent.AccompanistWebViewClient
import de.vallador.app.ui.webcontent.WebView
import de.vallador.app.ui.webcontent.rememberWebViewNavigator
import de.vallador.app.utils.Constants
import de.vallador.shared.ui.settings.SettingsContract
import io.github.aakira.napier.Napier
import java.util.Locale

/**
 * Screen content comes from state, and every navigation goes to a callback; only UI flags, push
 * state and the alias are held here.
 */
@Composable
fun SettingsScreen(
    state: SettingsContract.State,
    onMyDataClicked: () -> Unit,
    onTermsOfUseClicked: () -> Unit,
    onPrivacyClicked: () -> Unit,
    onLegalNoticeClicked: () -> Unit,
    onAccessibilityClicked: () -> Unit,
    onWebToNativeClicked: () -> Unit,
    onUpdateLanguage: (language: String) -> Unit,
    onDeveloperOptionsClicked: () -> Unit,
    onLogout: () -> Unit
) {
    val context = LocalContext.current
    val webViewNavigator = rememberWebViewNavigator()
    // The hidden WebView's state is built from the base URL with the app's current language code
    // appended.
    val webViewState = rememberSaveableWebViewState(
        inputKey = state.baseUrl.appendLanguageCode(
            context
        )
    )

    // Set by the logout button and never cleared in this function; while it is true, a fully
    // opaque ProgressOverlay covers the screen.
    var isLoggedOut by remember { mutableStateOf(false) }
    // True when composed under a Compose preview; used to leave the WebView out of the tree.
    val isInPreview = LocalInspectionMode.current
    var isLogoutButtonFocused by remember { mutableStateOf(false) }
    // Together with the focus and screen reader flags, this decides whether the logout button gets
    // its dashed keyboard focus outline.
    val hardwareKeyboardConnected = isHardwareKeyboardConnected()
    var isScreenReaderEnabled by remember {
        mutableStateOf(false)
    }
    // Shown by the alias item until the server callback in the LaunchedEffect below replaces it.
    var mappAlias by remember {
        mutableStateOf("--")
    }

    // Saveable, so a rotation part-way through the taps keeps the count. For example, three taps,
    // a rotation and two more taps still reach five.
    var timesSettingsClicked by rememberSaveable { mutableIntStateOf(0) }

    // Saveable, so once revealed the alias item survives recreation. Because mappAlias is only
    // remembered, the effect below then fetches the alias again.
    var showMappAliasItem by rememberSaveable { mutableStateOf(false) }

    ObserveAccessibilityState {
        isScreenReaderEnabled = it
    }

    // Keyed on the flag, so the fetch runs when it turns true, and also on first composition if it
    // was restored as true. While the flag is false the effect does nothing.
    LaunchedEffect(key1 = showMappAliasItem) {
        if (showMappAliasItem) {
            Melrerel.instance().getAliasFromServer(
                true
            ) { result -> mappAlias = result!! }
        }
    }

    // remember has no key, so one client instance lives for this composition, and the onLogout it
    // calls is the one passed on the first composition.
    val webViewClient = remember {
        Napier.d("create new instance of AccompanistWebViewClient")
        object : AccompanistWebViewClient() {
            override fun onPageFinished(
                view: android.webkit.WebView,
                url: String?
            ) {
                super.onPageFinished(view, url)
                Napier.d("Page finished loading: $url")

                // && binds tighter than ||, so this matches any URL containing /login, or one
                // containing both saml and logout. For example, .../saml/logout matches but
                // .../saml/sso does not.
                if (url?.contains("/login") == true || url?.contains("saml") == true && url.contains(
                        "logout"
                    )
                ) {
                    onLogout()
                }
            }
        }
    }

    /* Notifications */
    var showRationaleDialog by rememberSaveable { mutableStateOf(false) }
    // Both permission dialog flags are saveable, so an open dialog reappears after recreation; the
    // language dialog flag below is only remembered.
    var showSettingsDialog by rememberSaveable { mutableStateOf(false) }
    var showLanguageSelectionDialog by remember { mutableStateOf(false) }
    // Seeded from the Melrerel flag when first composed; after that, every change writes this and
    // the SDK flag together.
    var pushEnabled by remember {
        mutableStateOf(Melrerel.instance().isPushEnabled)
    }
    // Records that the system permission dialog has been answered at least once, so later denied
    // taps go to the rationale or settings dialog instead of relaunching the request.
    var isSystemDialogDismissed by rememberSaveable { mutableStateOf(false) }
    // POST_NOTIFICATIONS is a runtime permission only from API 33 (TIRAMISU), so older versions
    // get null here and treat push as permitted.
    val pushPermissionsState =
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.TIRAMISU) {
            // On a grant, push is switched on in the SDK and locally; on a denial both flags stay
            // as they were. In either case the system dialog now counts as dismissed.
            rememberPermissionState(permission = "android.permission.POST_NOTIFICATIONS") { isGranted ->
                if (isGranted) {
                    Melrerel.instance().isPushEnabled = true
                    pushEnabled = true
                }
                isSystemDialogDismissed = true
            }
        } else {
            null
        }

    // Shared by the row click and the switch, so both follow the same permission path.
    val pushToggled: () -> Unit = {
        if (pushPermissionsState != null) {
            when (val status = pushPermissionsState.status) {
                is PermissionStatus.Denied -> {
                    // For example: the first tap with no rationale launches the system request;
                    // after one denial Android reports a rationale, so the rationale dialog opens;
                    // after a further denial the rationale is false and the dismissed flag is
                    // true, so the settings dialog opens.
                    if (!isSystemDialogDismissed && !status.shouldShowRationale) {
                        pushPermissionsState.launchPermissionRequest()
                    } else if (status.shouldShowRationale) {
                        showRationaleDialog = true
                    } else {
                        showSettingsDialog = true
                    }
                }

                PermissionStatus.Granted -> {
                    // Local state and SDK flag are flipped together so the switch and Melrerel
                    // always agree after a toggle.
                    pushEnabled = pushEnabled.not()
                    Melrerel.instance().isPushEnabled = pushEnabled
                }
            }
        } else {
            // Below API 33 there is no permission to check, so a tap only flips the local and SDK
            // flags.
            pushEnabled = pushEnabled.not()
            Melrerel.instance().isPushEnabled = pushEnabled
        }
    }

    // The Box lets ProgressOverlay draw on top of the scrolling column.
    Box(modifier = Modifier.fillMaxSize()) {
        Column(
            modifier = Modifier
                .fillMaxSize()
                .verticalScroll(rememberScrollState())
        ) {
            // Hidden WebView for logout
            if (!isInPreview) {
                // Sized to 1dp and fully transparent, so it stays in the tree and can load the
                // logout URL without being seen.
                WebView(
                    state = webViewState,
                    modifier = Modifier
                        .size(1.dp)
                        .alpha(0f),
                    captureBackPresses = true,
                    navigator = webViewNavigator,
                    onCreated = { view ->
                        view.settings.javaScriptEnabled = true
                        val originalUserAgent = view.settings.userAgentString
                        view.settings.userAgentString = "$originalUserAgent ${Constants.userAgent}"
                    },
                    client = webViewClient
                )
            }

            // Marked as a heading so screen readers can jump between sections; each section label
            // below does the same.
            Text(
                modifier = Modifier
                    .align(Alignment.CenterHorizontally)
                    .padding(bottom = 10.dp)
                    .defaultMinSize(minHeight = 24.dp)
                    .semantics { heading() },
                text = stringResource(id = R.string.navigation_item_settings),
                color = AppTheme.colors.primary_3,
                style = AppTheme.typography.h3
            )

            Text(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(
                        start = 30.dp,
                        top = 16.dp,
                        end = 30.dp,
                        bottom = 8.dp
                    )
                    .semantics { heading() },
                text = stringResource(id = R.string.settings_account_section_label),
                color = AppTheme.colors.primary_3,
                style = AppTheme.typography.sublineBold,
            )
            // Disabled until state.consentApproved is true.
            SettingsItem(
                stringResource(R.string.settings_personal_info_label),
                semantics = CBAccessibilityIdentifiers.Settings.MainScreen.MY_DATA_ITEM.fullIdentifier,
                onItemClicked = { onMyDataClicked() },
                enabled = state.consentApproved,
            )
            HorizontalDivider()
            Text(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(
                        start = 30.dp,
                        top = 16.dp,
                        end = 30.dp,
                        bottom = 8.dp
                    )
                    .semantics { heading() },
                text = stringResource(id = R.string.settings_section_useful_links_label),
                color = AppTheme.colors.primary_3,
                style = AppTheme.typography.sublineBold,
            )
            // Each link item passes the same accessibility_link string as its click label.
            SettingsItem(
                stringResource(R.string.lbl_legal_notice),
                semantics = CBAccessibilityIdentifiers.Settings.MainScreen.LEGAL_NOTICE_ITEM.fullIdentifier,
                clickLabel = stringResource(id = R.string.accessibility_link),
                onItemClicked = { onLegalNoticeClicked() }
            )
            SettingsItem(
                stringResource(R.string.settings_terms_text),
                semantics = CBAccessibilityIdentifiers.Settings.MainScreen.TERMS_OF_USE_ITEM.fullIdentifier,
                clickLabel = stringResource(id = R.string.accessibility_link),
                onItemClicked = { onTermsOfUseClicked() }
            )
            SettingsItem(
                stringResource(R.string.settings_privacy_text),
                semantics = CBAccessibilityIdentifiers.Settings.MainScreen.PRIVACY_ITEM.fullIdentifier,
                clickLabel = stringResource(id = R.string.accessibility_link),
                onItemClicked = { onPrivacyClicked() }
            )
            SettingsItem(
                stringResource(R.string.settings_accessibility_text),
                semantics = CBAccessibilityIdentifiers.Settings.MainScreen.ACCESSIBILITY_ITEM.fullIdentifier,
                clickLabel = stringResource(id = R.string.accessibility_link),
                onItemClicked = { onAccessibilityClicked() }
            )
            HorizontalDivider()
            Text(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(
                        start = 30.dp,
                        top = 16.dp,
                        end = 30.dp,
                        bottom = 8.dp
                    )
                    .semantics { heading() },
                text = stringResource(id = R.string.settings_section_languages_label),
                color = AppTheme.colors.primary_3,
                style = AppTheme.typography.sublineBold,
            )

            // The whole row is clickable and only opens the language dialog; the test tag
            // identifies it in UI tests.
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .clickable { showLanguageSelectionDialog = true }
                    .padding(vertical = 8.dp)
                    .padding(
                        start = 30.dp,
                        end = 27.dp
                    )
                    .semantics {
                        testTag =
                            CBAccessibilityIdentifiers.Settings.MainScreen.LANGUAGE_ITEM.fullIdentifier
                    },
                horizontalArrangement = Arrangement.Start,
                verticalAlignment = Alignment.Top,
            ) {
                Column(modifier = Modifier.weight(1f)) {
                    Text(
                        modifier = Modifier
                            .fillMaxWidth()
                            .padding(top = 8.dp),
                        text = stringResource(id = R.string.settings_current_language_label),
                        style = AppTheme.typography.body,
                    )
                    // Built from the app-supported language code, then named in the device's
                    // default locale. For example, code "de" reads "German" on an English device.
                    val language =
                        Locale.forLanguageTag(getCurrentLanguageCodeSupportedByApp(context))
                    // Some locales return lowercase names, such as French "allemand", so the first
                    // letter is title-cased using that language's own rules.
                    val displayLanguage = language.displayLanguage.replaceFirstChar {
                        if (it.isLowerCase()) it.titlecase(language) else it.toString()
                    }
                    Text(
                        modifier = Modifier
                            .fillMaxWidth()
                            .padding(bottom = 8.dp),
                        text = displayLanguage,
                        style = AppTheme.typography.subline,
                    )
                }
                // The back arrow is turned 180 degrees so it points right; it has no content
                // description, so screen readers skip it.
                Icon(
                    modifier = Modifier
                        .rotate(180f)
                        .align(alignment = Alignment.CenterVertically),
                    painter = painterResource(id = R.drawable.baseline_keyboard_backspace_24),
                    tint = AppTheme.colors.surface_3,
                    contentDescription = null,
                )
            }

            // Shown only when the state allows it.
            if (state.showNotificationOption) {
                Row(
                    modifier = Modifier
                        .fillMaxWidth()
                        .clickable { pushToggled() }
                        .padding(
                            horizontal = 30.dp,
                            vertical = 8.dp
                        )
                        .semantics {
                            testTag =
                                CBAccessibilityIdentifiers.Settings.MainScreen.PUSH_NOTIFICATIONS_SWITCH.fullIdentifier
                        },
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    Text(
                        modifier = Modifier
                            .weight(1f),
                        text = stringResource(id = R.string.settings_push_notifications_label),
                        style = AppTheme.typography.body,
                    )
                    Switch(
                        checked = (pushPermissionsState?.status?.isGranted ?: true) && pushEnabled,
                        onCheckedChange = { pushToggled() },
                        colors =
                        SwitchDefaults.colors(
                            checkedThumbColor = AppTheme.colors.platformPrimary,
                            checkedTrackColor = AppTheme.colors.background_9,
                            uncheckedThumbColor = AppTheme.colors.background_7,
                            uncheckedTrackColor = AppTheme.colors.background_9,
                            uncheckedBorderColor = AppTheme.colors.background_9,
                        ),
                    )
                }
            }

            // The divider appears only when one of these two flags is set; the alias item below
            // does not affect it.
            if (state.showExperimentalFeatures || state.showDeveloperOptions) {
                HorizontalDivider()
            }

            // Appears after five taps on the version label and shows the fetched alias, or "--"
            // until the alias arrives.
            if (showMappAliasItem) {
                DeveloperOptionItem(
                    modifier = Modifier.padding(horizontal = 16.dp),
                    title = "Mapp Alias",
                    subtitle = mappAlias
                )
            }

            if (state.showExperimentalFeatures) {
                SettingsItem(
                    stringResource(R.string.android_settings_web_to_native),
                    "showExperimentalFeatures",
                    onItemClicked = { onWebToNativeClicked() }
                )
            }

            if (state.showDeveloperOptions) {
                SettingsItem(
                    stringResource(R.string.android_settings_developer_options),
                    "showDeveloperOptions",
                    onItemClicked = { onDeveloperOptionsClicked() }
                )
            }

            Spacer(modifier = Modifier.weight(1f))
            // The click sets the overlay flag first, then loads baseUrl + "/logout" in the hidden
            // WebView. onLogout fires later, from onPageFinished, only when a resulting page URL
            // matches.
            Button(
                onClick = {
                    isLoggedOut = true
                    webViewNavigator.loadUrl("${state.baseUrl}/logout")
                },
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(30.dp)
                    .onFocusChanged { isLogoutButtonFocused = it.isFocused }
                    .then(
                        // Dashed focus outline for hardware keyboard navigation
                        if (isLogoutButtonFocused && hardwareKeyboardConnected && !isScreenReaderEnabled) {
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
                        testTag = CBAccessibilityIdentifiers.Settings.MainScreen.LOGOUT_BUTTON.fullIdentifier
                    },
                shape = RoundedCornerShape(8.dp),
                elevation = ButtonDefaults.buttonElevation(defaultElevation = 0.dp)
            ) {
                Text("Logout")
            }

            // Tapping the version label this many times reveals the Mapp alias
            val clicksToShowMappAlias = 5
            // The resource is formatted with a fixed version string, a number and
            // state.coreModuleVersion.
            Text(
                text = stringResource(
                    R.string.settings_app_version_label,
                    "3.4.0 (3609) BE",
                    3609,
                    state.coreModuleVersion
                ),
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(
                        start = 30.dp,
                        end = 30.dp,
                        bottom = 30.dp
                    )
                    .clickable(
                        interactionSource = remember { MutableInteractionSource() },
                        indication = null
                    ) {
                        // For example, taps one to four only raise the counter; the fifth reaches
                        // 5, reveals the alias item and resets the count to 0, so later taps start
                        // a new count with no further effect.
                        timesSettingsClicked += 1
                        if (timesSettingsClicked >= clicksToShowMappAlias) {
                            showMappAliasItem = true
                            timesSettingsClicked = 0
                        }
                    }
                    .semantics {
                        testTag = CBAccessibilityIdentifiers.Settings.MainScreen.VERSION_STRING.fullIdentifier
                        onClick(label = null, action = null)
                    },
                style = AppTheme.typography.subline,
                textAlign = TextAlign.Center
            )
        }

        // Composed inside the Box after the column, so the opaque overlay stacks on top of
        // everything once logout starts.
        if (isLoggedOut) {
            ProgressOverlay(alpha = 1f)
        }
    }

    // The first action hides the dialog and asks the system for the permission again; the other
    // two actions only hide it.
    if (showRationaleDialog) {
        PermissionDialog(
            stringResource(R.string.onboarding_page_permission_notification_title),
            stringResource(R.string.onboarding_page_permission_notification_text),
            stringResource(R.string.onboarding_page_permission_notification_allow_text),
            {
                showRationaleDialog = false
                pushPermissionsState?.launchPermissionRequest()
            },
            stringResource(R.string.onboarding_page_permission_notification_deny_text),
            { showRationaleDialog = false },
            { showRationaleDialog = false }
        )
    }

    if (showSettingsDialog) {
        PermissionDialog(
            stringResource(R.string.onboarding_page_permission_notification_title),
            stringResource(R.string.onboarding_page_permission_notification_text),
            stringResource(R.string.lbl_settings),
            {
                showSettingsDialog = false
                // This action string is Settings.ACTION_APPLICATION_DETAILS_SETTINGS; with a
                // package URI it opens this app's system details page.
                context.startActivity(
                    Intent(
                        "android.settings.APPLICATION_DETAILS_SETTINGS",
                        Uri.fromParts("package", context.packageName, null)
                    )
                )
            },
            stringResource(R.string.onboarding_page_permission_notification_deny_text),
            { showSettingsDialog = false },
            { showSettingsDialog = false }
        )
    }

    // Lists state.languages; every exit path closes the dialog.
    if (showLanguageSelectionDialog) {
        LanguageSelectionDialog(
            stringResource(R.string.settings_select_language_label),
            null,
            stringResource(R.string.lbl_confirm),
            stringResource(R.string.lbl_cancel),
            state.languages,
            { showLanguageSelectionDialog = false },
            {
                // Passes the base URL with the app's language code appended, computed when confirm
                // runs, and then closes the dialog.
                onUpdateLanguage(state.baseUrl.appendLanguageCode(context))
                showLanguageSelectionDialog = false
            },
            { showLanguageSelectionDialog = false }
        )
    }
}

/**
 * Uses a default State and no-op callbacks; LocalInspectionMode is true here, so the hidden
 * WebView is not composed.
 */
@Preview(
    name = "Settings Screen - Small Screen",
    showBackground = true
)
@Composable
private fun SettingsScreenPreview() {
    AppTheme {
        SettingsScreen(
            state = SettingsContract.State(),
            onMyDataClicked = { },
            onTermsOfUseClicked = { },
            onPrivacyClicked = { },
            onLegalNoticeClicked = { },
            onAccessibilityClicked = { },
            onWebToNativeClicked = { },
            onUpdateLanguage = { },
            onDeveloperOptionsClicked = { },
            onLogout = { }
        )
    }
}
