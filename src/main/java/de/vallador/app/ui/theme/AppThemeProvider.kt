/*
 * Builds the active colour set and provides it, with the fixed default typography, to content.
 */
package de.vallador.app.ui.theme

import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.remember
import androidx.compose.ui.graphics.Color
import de.vallador.app.ui.utils.toColor
import de.vallador.shared.ui.main.PlatformDesign

/**
 * Provides [AppTheme.colors] and [AppTheme.typography] to [content]. The colours passed in win;
 * what is not passed comes from the selected platform's [platformDesign], and then from the app's
 * own palette.
 */
@Composable
fun AppThemeProvider(
    darkTheme: Boolean,
    platformPrimaryColor: Color?,
    buttonTextColor: Color?,
    navBarItemsColor: Color?,
    navBarBackgroundColor: Color?,
    platformDesign: PlatformDesign?,
    content: @Composable () -> Unit,
) {
    // The colour set is remembered on every input, so a new colour object, and the recomposition
    // below, happen only when one of them changes.
    val colors = remember(
        darkTheme, platformPrimaryColor, buttonTextColor, navBarItemsColor, navBarBackgroundColor, platformDesign,
    ) {
        val palette = if (darkTheme) darkAppThemeColors else lightAppThemeColors
        val designPrimary = platformDesign?.nrCbg3_1?.toColor()
        // The precedence differs per colour. platformPrimary takes the argument, then the design's
        // nrCbg3_1, then the palette. The nav bar background takes the argument, then nrCbg3_3.
        // Button text and nav item colours come only from the arguments. For example, a null
        // platformPrimaryColor with a design that sets nrCbg3_1 uses the design colour.
        palette.copy(
            platformPrimary = platformPrimaryColor ?: designPrimary ?: palette.platformPrimary,
            buttonTextColor = buttonTextColor,
            navBarItemsColor = navBarItemsColor,
            navBarBackgroundColor = navBarBackgroundColor ?: platformDesign?.nrCbg3_3?.toColor(),
            headerMobileBackgroundColor = platformDesign?.headerMobileBackgroundColor?.toColor(),
            nrCbg3_1 = designPrimary,
        )
    }
    CompositionLocalProvider(
        LocalAppThemeColor provides colors,
        LocalAppThemeTypography provides defaultAppThemeTypography,
        content = content,
    )
}
