/*
 * Holds the app's text styles and provides them through a static composition local.
 * AppThemeProvider always supplies defaultAppThemeTypography, so the light and dark themes share
 * one set.
 */
package de.vallador.app.ui.theme

import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp

/**
 * The app's text styles, from the largest heading down to the small "subline" texts.
 */
data class AppThemeTypography(
    val h1: TextStyle,
    val h2: TextStyle,
    val h3: TextStyle,
    val subtitle: TextStyle,
    val body: TextStyle,
    val bodyBold: TextStyle,
    val body4: TextStyle,
    val bodySmall: TextStyle,
    val bodySmallBold: TextStyle,
    val subline: TextStyle,
    val sublineBold: TextStyle,
)

/**
 * Sizes step down through 28, 22, 18, 16, 14 and 12 sp. Each line height is 6 sp larger than its
 * size, except 4 sp for the 12 sp styles. The styles set no colour, so callers such as PrimaryText
 * pass their own.
 */
internal val defaultAppThemeTypography = AppThemeTypography(
    h1 = TextStyle(fontSize = 28.sp, lineHeight = 34.sp, fontWeight = FontWeight.Bold),
    h2 = TextStyle(fontSize = 22.sp, lineHeight = 28.sp, fontWeight = FontWeight.Bold),
    h3 = TextStyle(fontSize = 18.sp, lineHeight = 24.sp, fontWeight = FontWeight.Bold),
    subtitle = TextStyle(fontSize = 16.sp, lineHeight = 22.sp, fontWeight = FontWeight.SemiBold),
    body = TextStyle(fontSize = 16.sp, lineHeight = 22.sp, fontWeight = FontWeight.Normal),
    bodyBold = TextStyle(fontSize = 16.sp, lineHeight = 22.sp, fontWeight = FontWeight.Bold),
    body4 = TextStyle(fontSize = 14.sp, lineHeight = 20.sp, fontWeight = FontWeight.Normal),
    bodySmall = TextStyle(fontSize = 14.sp, lineHeight = 20.sp, fontWeight = FontWeight.Normal),
    bodySmallBold = TextStyle(fontSize = 14.sp, lineHeight = 20.sp, fontWeight = FontWeight.Bold),
    subline = TextStyle(fontSize = 12.sp, lineHeight = 16.sp, fontWeight = FontWeight.Normal),
    sublineBold = TextStyle(fontSize = 12.sp, lineHeight = 16.sp, fontWeight = FontWeight.Bold),
)

/**
 * With no provider above, reads fall back to the same default set.
 */
val LocalAppThemeTypography = staticCompositionLocalOf { defaultAppThemeTypography }
