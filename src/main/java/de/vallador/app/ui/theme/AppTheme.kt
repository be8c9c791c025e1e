/*
 * Gives composables the current theme colors and typography, read from composition locals at call
 * time.
 */
package de.vallador.app.ui.theme

import androidx.compose.runtime.Composable

object AppTheme {
    val colors: AppThemeColors
        @Composable get() = LocalAppThemeColor.current

    val typography: AppThemeTypography
        @Composable get() = LocalAppThemeTypography.current
}
