/*
 * Keeps one reusable composable that shows SearchPlatformEmptyState padded below the status bar.
 */
package de.vallador.app.ui.login.platform

import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier

public object ComposableSingletonsSearchPlatformEmptyStateKt {
        internal val lambda1148076587_value: @Composable () -> Unit =
                @Composable
                {
                    SearchPlatformEmptyState(
                            modifier = Modifier.statusBarsPadding()
                    )
                }
}
