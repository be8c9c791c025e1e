/*
 * Shows a web page in a full-height modal bottom sheet whose top bar has a single action that
 * closes it. The sheet state and a web view navigator are remembered first. The sheet then hosts a
 * Scaffold: its top bar takes its height and colors from theme values, and its body passes the
 * URL, the optional post-load scripts and the navigator to WebPageContent. The caller's onDismiss
 * runs both for the sheet's own dismiss request and for the top bar action.
 */
package de.vallador.app.ui.login

import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.material3.CenterAlignedTopAppBar
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import de.vallador.app.R
import de.vallador.app.ui.components.KeyboardAwareFocusableItem
import de.vallador.app.ui.components.WebPageContent
import de.vallador.app.ui.theme.AppTheme
import de.vallador.app.ui.utils.model.JavaScriptData
import de.vallador.app.ui.webcontent.rememberWebViewNavigator

@Composable
fun SimpleWebViewModal(url: String, postLoadJS: List<JavaScriptData>? = null, onDismiss: () -> Unit) {
    // Skipping the partially expanded stop makes the sheet open straight to full height, in line
    // with the fillMaxHeight(1f) modifier on the sheet.
    val modalSheetState = rememberModalBottomSheetState(
        skipPartiallyExpanded = true
    )
    // Remembered outside the sheet content and handed to WebPageContent, so the same navigator
    // instance is kept across recompositions of the sheet body.
    val webViewNavigator = rememberWebViewNavigator()
    ModalBottomSheet(
        onDismissRequest = onDismiss,
        modifier = Modifier
            .fillMaxHeight(1f)
            .statusBarsPadding(),
        sheetState = modalSheetState,
        containerColor = AppTheme.colors.background
    ) {
        // Both theme colors are nullable; when unset, the bar falls back to primary and its text
        // to background.
        val barColor = AppTheme.colors.navBarItemsColor ?: AppTheme.colors.primary
        val topBarContentColor = AppTheme.colors.headerMobileBackgroundColor ?: AppTheme.colors.background
        val collapsedHeight = TopAppBarDefaults.TopAppBarExpandedHeight
        val mediumHeight = TopAppBarDefaults.MediumAppBarExpandedHeight
        val largeHeight = TopAppBarDefaults.LargeAppBarExpandedHeight

        var topBarHeight by remember { mutableStateOf(collapsedHeight) } // Track the TopAppBar height

        // Pick the next larger standard app bar height above the tracked one
        val toolbarHeight =
            when {
                // Both comparisons are strict: a tracked height equal to mediumHeight still gives
                // the medium height, and the initial collapsedHeight matches neither branch, so
                // the standard height is used.
                topBarHeight > mediumHeight -> largeHeight
                topBarHeight > collapsedHeight -> TopAppBarDefaults.MediumAppBarExpandedHeight
                else -> TopAppBarDefaults.TopAppBarExpandedHeight
            }

        // Zero content insets stop the Scaffold from adding system-bar padding on top of the
        // sheet's statusBarsPadding, so the padding given to the body covers only the top bar.
        Scaffold(
            topBar = {
                CenterAlignedTopAppBar(
                    title = {},
                    actions = {
                        KeyboardAwareFocusableItem(
                            Modifier,
                            onClick = { onDismiss() }, content = {
                                Text(
                                    text = stringResource(R.string.accessibility_back_to_app),
                                    style = AppTheme.typography.bodyBold,
                                    modifier = Modifier.padding(horizontal = 16.dp),
                                    color = topBarContentColor,
                                )
                            }
                        )
                    },
                    expandedHeight = toolbarHeight,
                    colors = TopAppBarDefaults.topAppBarColors(
                        barColor,
                        Color.Unspecified,
                        topBarContentColor,
                        topBarContentColor,
                        topBarContentColor,
                        Color.Unspecified,
                    )
                )
            }, contentWindowInsets = WindowInsets(0, 0, 0, 0)
        ) { padding ->
            WebPageContent(
                modifier = Modifier
                    .fillMaxHeight()
                    .padding(padding),
                url = url,
                postLoadJS = postLoadJS,
                navigator = webViewNavigator
            )
        }
    }
}
