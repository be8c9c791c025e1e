/*
 * Keeps two composable lambdas: an empty slot taking PaddingValues, and a ToolbarComponent with a
 * back button whose click and content lambdas do nothing.
 */
package de.vallador.app.ui.components

import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.runtime.Composable

internal object `ComposableSingletons$ToolbarComponentKt` {
    internal val `lambda$-1790655144`: @Composable (PaddingValues) -> Unit = {
    }
    internal val `lambda$-599044591`: @Composable () -> Unit = {
        ToolbarComponent(
            title = "Test",
            showBackButton = true,
            onBackClick = {},
        ) {
            // No-op.
        }
    }
}
