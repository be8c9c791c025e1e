/*
 * Keeps one composable lambda that draws DotsIndicator with fixed arguments and theme colours,
 * built once as an object field.
 */
package de.vallador.app.ui.components

import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import de.vallador.app.ui.theme.AppTheme

internal object `ComposableSingletons$DotsIndicatorKt` {
    /**
     * Fourth argument is the third colour at 30% alpha.
     */
    internal val `lambda$1196596241`: @Composable () -> Unit = {
        DotsIndicator(
            5,
            2,
            AppTheme.colors.platformPrimary,
            AppTheme.colors.platformPrimary.copy(alpha = 0.3f),
            Modifier,
        )
    }
}
