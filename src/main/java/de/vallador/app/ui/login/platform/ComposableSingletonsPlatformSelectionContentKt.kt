/*
 * Holds two composable lambdas for the platform selection screen, one drawing a search hint and
 * one previewing PlatformSelectionContent. Each is a val on a singleton object, so its lambda is
 * built once and the same instance is handed out on every use.
 */
package de.vallador.app.ui.login.platform

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource

import de.vallador.app.R
import de.vallador.app.ui.theme.AppTheme

import dev.jeziellago.compose.markdowntext.AutoSizeConfig
import dev.jeziellago.compose.markdowntext.MarkdownText

public object ComposableSingletonsPlatformSelectionContentKt {
        /**
         * Formats the hint resource with a sample host, then renders it as full-width markdown in
         * the theme's body style tinted primary. Link movement is disabled and linkifyMask is
         * zero, so nothing in the hint is turned into a tappable link.
         */
        internal val lambda1433387140_value: @Composable () -> Unit = {
                val modifier = Modifier.fillMaxWidth()
                val stringResource = stringResource(R.string.lbl_search_platform_hint, "portal.example")
                val typography = AppTheme.typography
                MarkdownText(
                        markdown = stringResource,
                        modifier = modifier,
                        autoSizeConfig = AutoSizeConfig(10, 16, 1),
                        style = typography.body.copy(color = AppTheme.colors.primary),
                        disableLinkMovementMethod = true,
                        linkifyMask = 0
                )
        }

        // Preview content with no-op callbacks
        internal val lambda760770003_value: @Composable () -> Unit = {
                PlatformSelectionContent(
                        modifier = Modifier.statusBarsPadding(),
                        showEnvironment = {
                        },
                        onSearchSelected = {
                        },
                        onScanSelected = {
                        }
                )
        }
}
