/*
 * Shows the settings screen in a full-height modal bottom sheet and swaps it for a web view inside
 * the same sheet when a link is tapped. One remembered Triple holds whether the web view is shown,
 * its title and its URL. Each link handler sets it with a language-tagged URL, and the web view's
 * dismiss resets it. Route changes go through the optional navController, while logout and
 * language updates are sent to the view model as events.
 */
package de.vallador.app.ui.settings

import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.material3.BottomSheetDefaults
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.SheetValue
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.navigation.NavHostController

import de.vallador.app.R
import de.vallador.app.ui.components.KeyboardAwareFocusableItem
import de.vallador.app.ui.settings.developer.DeveloperOptionsRoute
import de.vallador.app.ui.settings.featurestoggles.FeatureTogglesRoute
import de.vallador.app.ui.theme.AppTheme
import de.vallador.app.ui.utils.appendLanguageCode
import de.vallador.app.ui.utils.rememberViewModel
import de.vallador.shared.ui.settings.SettingsContract
import de.vallador.shared.ui.settings.SettingsViewModel

import kotlinx.coroutines.launch

@Composable
fun SettingsModal(
    navController: NavHostController?,
    onDismiss: () -> Unit,
) {
    // The view model comes from SettingsViewModelProvider, which injects it through Koin.
    val settingsViewModel = rememberViewModel { SettingsViewModelProvider().value }
    val context = LocalContext.current
    val coroutineScope = rememberCoroutineScope()

    // Collecting the flow as state recomposes the sheet on each new view state, so the handlers
    // below read the current URLs.
    val state = settingsViewModel.viewState.collectAsState()
    // first: web view shown, second: title, third: url
    val showWebView = remember { mutableStateOf(Triple(false, "", "")) }
    // With partial expansion skipped, the sheet only rests expanded or hidden, and every state
    // change is accepted.
    val modalBottomSheetState =
        rememberModalBottomSheetState(skipPartiallyExpanded = true, confirmValueChange = { true })

    ModalBottomSheet(
        onDismissRequest = onDismiss,
        modifier = Modifier
            .fillMaxHeight(1f)
            .statusBarsPadding(),
        sheetState = modalBottomSheetState,
        containerColor = AppTheme.colors.background,
        dragHandle = {
            if (!showWebView.value.first) {
                // The handle is drawn only while settings are shown, and it acts as a button. The
                // calls run in a coroutine because hide and expand suspend.
                KeyboardAwareFocusableItem(
                    onClick = {
                        coroutineScope.launch {
                            // onDismiss runs only after hide finishes, so the sheet is removed
                            // after its closing animation.
                            if (modalBottomSheetState.currentValue == SheetValue.Expanded) {
                                modalBottomSheetState.hide()
                                onDismiss()
                            } else {
                                modalBottomSheetState.expand()
                            }
                        }
                    },
                ) {
                    BottomSheetDefaults.DragHandle(
                        modifier = Modifier.semantics {
                            // The label is read from resources during composition for screen
                            // readers.
                            contentDescription = context.getString(R.string.accessibility_hide_my_space)
                        },
                    )
                }
            }
        },
    ) {
        // Settings and web view are mutually exclusive. For example, tapping privacy sets the
        // Triple to true, an empty title and privacyUrl with the language code, which switches
        // this branch to WebViewModal. A null URL becomes an empty string, so the web view still
        // opens.
        if (!showWebView.value.first) {
            SettingsScreen(
                state = state.value,
                onLogout = {
                    settingsViewModel.setEvent(SettingsContract.Event.Logout)
                },
                onMyDataClicked = {
                    showWebView.value = Triple(true, "", state.value.myDataUrl?.appendLanguageCode(context) ?: "")
                },
                onTermsOfUseClicked = {
                    showWebView.value = Triple(true, "", state.value.termsOfUseUrl?.appendLanguageCode(context) ?: "")
                },
                onLegalNoticeClicked = {
                    showWebView.value = Triple(true, "", state.value.legalNoticeUrl?.appendLanguageCode(context) ?: "")
                },
                onPrivacyClicked = {
                    showWebView.value = Triple(true, "", state.value.privacyUrl?.appendLanguageCode(context) ?: "")
                },
                onAccessibilityClicked = {
                    showWebView.value = Triple(true, "", state.value.accessibilityUrl?.appendLanguageCode(context) ?: "")
                },
                onWebToNativeClicked = {
                    navController?.navigate(FeatureTogglesRoute.RouteData)
                },
                onDeveloperOptionsClicked = {
                    navController?.navigate(DeveloperOptionsRoute.RouteData)
                },
                onUpdateLanguage = {
                    settingsViewModel.setEvent(SettingsContract.Event.UpdateLanguage(it))
                },
            )
        } else {
            // Resetting the Triple returns to the settings screen without closing the sheet.
            WebViewModal(
                navController = navController,
                title = showWebView.value.second,
                url = showWebView.value.third,
                onDismiss = {
                    showWebView.value = Triple(false, "", "")
                },
            )
        }
    }
}
