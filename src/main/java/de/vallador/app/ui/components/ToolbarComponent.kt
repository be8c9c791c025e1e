/*
 * Builds a screen scaffold with an optional centered top app bar holding a back control, a title
 * and a profile icon that opens a settings modal. ToolbarComponent picks colors from its
 * parameters with theme fallbacks, keeps the settings-visible flag in saveable state and measures
 * the laid-out title to choose one of three bar heights. The title's onTextLayout writes
 * dynamicHeight, which triggers recomposition and selects the bar's expandedHeight, while the
 * back-label branch resets it. The settings modal is composed after the Scaffold while the flag is
 * set, and dismissing it clears the flag before notifying the caller.
 */
package de.vallador.app.ui.components

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.Person
import androidx.compose.material3.CenterAlignedTopAppBar
import androidx.compose.material3.Icon
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.heading
import androidx.compose.ui.semantics.hideFromAccessibility
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.semantics.testTag
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.tooling.preview.Preview
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.max
import androidx.navigation.NavHostController

import de.vallador.app.R
import de.vallador.app.ui.settings.SettingsModal
import de.vallador.app.ui.theme.AppTheme
import de.vallador.app.ui.utils.CBAccessibilityIdentifiers
import de.vallador.shared.annotations.ExcludeFromCoverage

/**
 * Wraps content in a Scaffold whose top bar is skipped entirely when hideToolbar is true; content
 * receives the Scaffold's padding values, and zero window insets are passed so only the bar's
 * height contributes to that padding.
 */
@Composable
fun ToolbarComponent(
    title: String,
    hideToolbar: Boolean = false,
    showSettingsIcon: Boolean = true,
    showBackIcon: Boolean = true,
    showBackLabel: Boolean = false,
    showSettingsModal: Boolean = false,
    profileIconEnabled : Boolean = true,
    onBackPressed: () -> Unit,
    onSettingsDismissed: () -> Unit = {},
    onSettingsIsShown: () -> Unit = {},
    navController: NavHostController? = null,
    textAlign: TextAlign = TextAlign.Center,
    toolbarColor: Color? = null,
    toolbarContentColor: Color? = null,
    content: @Composable (PaddingValues) -> Unit
){
    // Resolution order is the explicit parameter, then the theme's nav bar color, then primary;
    // the elvis operators imply those theme properties can be null.
    val navBarItemsColor = toolbarContentColor ?: AppTheme.colors.navBarItemsColor ?: AppTheme.colors.primary
    val toolbarBackgroundColor = toolbarColor ?: AppTheme.colors.headerMobileBackgroundColor ?: AppTheme.colors.background

    // showSettingsModal only seeds the first value; rememberSaveable keeps the flag across
    // configuration changes, so later changes to the parameter do not reopen or close the modal.
    var showSettings by rememberSaveable { mutableStateOf(showSettingsModal) }
    // Starts at the default bar height and is overwritten from the title's layout result; plain
    // remember means it is remeasured rather than restored after recreation.
    var dynamicHeight by remember { mutableStateOf(TopAppBarDefaults.TopAppBarExpandedHeight) }
    val density = LocalDensity.current

    // Looked up here because stringResource is composable and cannot be called inside the
    // semantics lambda below.
    val backLabelContentDescription = stringResource(R.string.lbl_back)

    // Snaps the measured height to three steps, using Material3's 64dp, 112dp and 152dp. Example:
    // a title laid out 60dp tall gives 76dp, above 64 but not above 112, so the medium height is
    // used; a 110dp title gives 126dp and the large height. Anything taller still caps at large.
    val toolbarHeight = when{
        dynamicHeight > TopAppBarDefaults.MediumAppBarExpandedHeight -> TopAppBarDefaults.LargeAppBarExpandedHeight
        dynamicHeight > TopAppBarDefaults.TopAppBarExpandedHeight -> TopAppBarDefaults.MediumAppBarExpandedHeight
        else -> TopAppBarDefaults.TopAppBarExpandedHeight
    }

    Scaffold(
        topBar = {
            if (!hideToolbar) {
                CenterAlignedTopAppBar(
                    title = {
                        if (!showBackLabel) {
                            // Marked as a heading for accessibility. Its layout callback feeds
                            // dynamicHeight, so a wrapped title causes one more composition pass
                            // with a taller bar.
                            Text(
                                title,
                                modifier = Modifier
                                    .padding(horizontal = 8.dp)
                                    .semantics { heading() },
                                color = navBarItemsColor,
                                textAlign = textAlign,
                                style = AppTheme.typography.bodyBold,
                                onTextLayout = {
                                    // Let the bar grow when the title wraps over several lines
                                    dynamicHeight = max(
                                        TopAppBarDefaults.TopAppBarExpandedHeight,
                                        with(density) { it.size.height.toDp() } + 16.dp
                                    )
                                }
                            )
                        } else {
                            // In back-label mode the title parameter is not shown at all, and the
                            // height is reset so a previously wrapped title no longer enlarges the
                            // bar.
                            dynamicHeight = TopAppBarDefaults.TopAppBarExpandedHeight
                        }
                    },
                    navigationIcon = {
                        KeyboardAwareFocusableItem(
                            modifier = Modifier
                                .then(
                                    if (showBackIcon) {
                                        // Start padding is only applied with the arrow icon;
                                        // without it the spacer below provides the width.
                                        Modifier.padding(start = 12.dp)
                                    } else {
                                        Modifier
                                    }
                                )
                                .semantics {
                                    // With neither icon nor label the slot still holds a spacer,
                                    // so it is hidden from accessibility, its focus is hidden and
                                    // the click guard below ignores taps.
                                    if (!showBackIcon && !showBackLabel) {
                                        hideFromAccessibility()
                                    } else {
                                        contentDescription = backLabelContentDescription
                                    }
                                },
                            hideFocus = !showBackIcon && !showBackLabel,
                            onClick = {
                                if (showBackIcon || showBackLabel) {
                                    // Same condition as hideFocus, so the invisible placeholder
                                    // can never trigger back navigation.
                                    onBackPressed()
                                }
                            }
                        ) {
                            Row(
                                verticalAlignment = Alignment.CenterVertically,
                                horizontalArrangement = Arrangement.Start
                            ) {
                                if (showBackIcon) {
                                    // The icon has no own description because the focusable parent
                                    // already carries the back label description.
                                    Icon(
                                        modifier = Modifier
                                            .semantics {
                                                testTag = CBAccessibilityIdentifiers.General.MenuItems.BACK_BUTTON.fullIdentifier
                                            },
                                        imageVector = Icons.AutoMirrored.Filled.ArrowBack,
                                        contentDescription = null,
                                        tint = navBarItemsColor
                                    )
                                } else {
                                    // Placeholder of the same 36dp width used in the actions slot
                                    // when the settings icon is absent.
                                    Spacer(modifier = Modifier.width(36.dp))
                                }
                                if (showBackLabel) {
                                    Text(
                                        modifier = Modifier
                                            .padding(horizontal = 8.dp),
                                        text = stringResource(R.string.lbl_back),
                                        textAlign = textAlign,
                                        color = navBarItemsColor,
                                        style = AppTheme.typography.bodyBold
                                    )
                                }
                            }
                        }
                    },
                    actions = {
                        if (showSettingsIcon) {
                            // profileIconEnabled only controls hideFocus here; the click sets the
                            // saveable flag that composes the modal below.
                            KeyboardAwareFocusableItem(
                                modifier = Modifier.padding(end = 12.dp),
                                hideFocus = !profileIconEnabled,
                                onClick = { showSettings = true }
                            ) {
                                Icon(
                                    modifier = Modifier
                                        .semantics {
                                            testTag = CBAccessibilityIdentifiers.General.MenuItems.PROFILE_BUTTON.fullIdentifier
                                        },
                                    imageVector = Icons.Filled.Person,
                                    contentDescription = stringResource(R.string.lbl_settings),
                                    tint = navBarItemsColor,
                                )
                            }
                        } else {
                            // Keeps the actions slot the same width as the back placeholder when
                            // no settings icon is shown.
                            Spacer(modifier = Modifier.width(36.dp))
                        }
                    },
                    expandedHeight = toolbarHeight,
                    colors = TopAppBarDefaults.topAppBarColors(
                        containerColor = toolbarBackgroundColor,
                        navigationIconContentColor = navBarItemsColor,
                        titleContentColor = navBarItemsColor,
                        actionIconContentColor = navBarItemsColor
                    )
                )
            }
        },
        contentWindowInsets = WindowInsets(0, 0, 0, 0),
        content = content
    )

    // The modal lives outside the Scaffold, so it is composed independently of hideToolbar and can
    // show even when the bar is hidden.
    if (showSettings) {
        // Called during composition, so it runs again on every recomposition while the modal stays
        // shown, not only once.
        onSettingsIsShown()
        // The flag is cleared before onSettingsDismissed runs, so the modal leaves composition on
        // the next pass regardless of what the callback does.
        SettingsModal(
            navController = navController,
            onDismiss = { showSettings = false; onSettingsDismissed() }
        )
    }
}


/**
 * Preview starts with the settings modal open by passing showSettingsModal as true, and is
 * excluded from coverage measurement.
 */
@ExcludeFromCoverage
@Composable
@Preview(showBackground = true)
private fun ToolbarComponentPreview() {
    AppTheme {
        ToolbarComponent(
            title = "Title",
            onBackPressed = {},
            showSettingsModal = true,
            hideToolbar = false,
            content = {}
        )
    }
}
