/*
 * Wraps content in the app theme: optional platform colors and design go to AppThemeProvider.
 * Inside its block the theme colors are mapped onto a Material 3 light color scheme, which is
 * passed to MaterialTheme. Material components then draw from the same palette that
 * AppTheme.colors returns.
 */
package de.vallador.app.ui.theme

import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import de.vallador.shared.ui.main.PlatformDesign

// magenta placeholder used as onError in the color scheme
private val dummyColor = Color(0xFFFF00FF)

@Composable
fun AppTheme(
     platformPrimaryColor: Color?=null,
     buttonTextColor: Color?=null,
     navBarItemsColor: Color?=null,
     navBarBackgroundColor: Color?=null,
     platformDesign: PlatformDesign? =null,
    content: @Composable () -> Unit
) {
    AppThemeProvider(false, platformPrimaryColor=platformPrimaryColor,
        buttonTextColor = buttonTextColor,navBarItemsColor=navBarItemsColor, navBarBackgroundColor= navBarBackgroundColor, platformDesign=platformDesign) {
        // The scheme is built inside the provider block, so each AppTheme.colors read resolves
        // within it. Several slots share a color: primary serves as both onBackground and
        // onSurface, and background as both background and onPrimary.
        val colorScheme = lightColorScheme(
            primary = AppTheme.colors.platformPrimary,
            onPrimary = AppTheme.colors.background,
            secondary = AppTheme.colors.surface,
            onSecondary = AppTheme.colors.background7,
            background = AppTheme.colors.background,
            onBackground = AppTheme.colors.primary,
            surface = AppTheme.colors.surface,
            onSurface = AppTheme.colors.primary,
            error = AppTheme.colors.error,
            onError = dummyColor,
        )

        MaterialTheme(colorScheme = colorScheme, content = content)
    }
}
