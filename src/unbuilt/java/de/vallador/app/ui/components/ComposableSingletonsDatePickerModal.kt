/*
 * Keeps two row-scoped composable lambdas as object fields, built once and reused; both draw a
 * localized label in body style and primary_1 colour.
 */
package de.vallador.app.ui.components

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import de.vallador.app.R
import de.vallador.app.ui.theme.AppTheme

internal object `ComposableSingletons$DatePickerModalKt` {
    /**
     * Shares its styling with the cancel label below, so a theme change affects both.
     */
    internal val `lambda$2057008387`: @Composable RowScope.() -> Unit = {
        Text(stringResource(R.string.button_ok), style = AppTheme.typography.body, color = AppTheme.colors.primary_1)
    }
    internal val `lambda$-839005307`: @Composable RowScope.() -> Unit = {
        Text(stringResource(R.string.lbl_cancel), style = AppTheme.typography.body, color = AppTheme.colors.primary_1)
    }
}
