/*
 * Defines the colour set the theme passes down: the data class, a light palette, a dark palette
 * derived from it, and the composition local that carries the active set. AppThemeProvider copies
 * one palette and overlays the platform colours. Without a provider, LocalAppThemeColor yields the
 * light palette.
 */
package de.vallador.app.ui.theme

import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.graphics.Color

/**
 * The app's colours. The numbered names follow the design palette: "primary" shades are the dark
 * text colours, "background" shades the light surfaces and lines. The nullable ones come from the
 * selected platform's design and are null while no platform sets them, so callers fall back to a
 * palette colour.
 */
data class AppThemeColors(
    val platformPrimary: Color,
    val primary: Color,
    val primary5: Color,
    val primary6: Color,
    val primary7: Color,
    val primary8: Color,
    val primary9: Color,
    val primary_1: Color,
    val primary_3: Color,
    val primary_5: Color,
    val primary_9: Color,
    val onPrimary: Color,
    val secondary: Color,
    val accent: Color,
    val accent_1: Color,
    val onAccent: Color,
    val background: Color,
    val background1: Color,
    val background5: Color,
    val background7: Color,
    val background_1: Color,
    val background_1_0: Color,
    val background_7: Color,
    val background_9: Color,
    val background_10: Color,
    val background_11: Color,
    val background_12: Color,
    val body1gradient1: Color,
    val body1gradient2: Color,
    val surface: Color,
    val surface3: Color,
    val surface_3: Color,
    val error: Color,
    val error_1: Color,
    val error_2: Color,
    val buttonTextColor: Color? = null,
    val headerMobileBackgroundColor: Color? = null,
    val navBarBackgroundColor: Color? = null,
    val navBarItemsColor: Color? = null,
    val nrCbg3_1: Color? = null,
)

/**
 * The colours are ARGB longs, so a leading 0xFF means opaque. body1gradient1 has alpha 0x00, so a
 * gradient from it to body1gradient2 runs from fully transparent to the same colour, opaque.
 */
internal val lightAppThemeColors = AppThemeColors(
    platformPrimary = Color(0xFF29282D),
    primary = Color(0xFF29282D),
    primary5 = Color(0xFF6E6D73),
    primary6 = Color(0xFFA9A8AD),
    primary7 = Color(0xFF49484E),
    primary8 = Color(0xFFF1F1F3),
    primary9 = Color(0xFFF7F7F8),
    primary_1 = Color(0xFF1F1E22),
    primary_3 = Color(0xFF3B3A40),
    primary_5 = Color(0xFF5B5A60),
    primary_9 = Color(0xFFF4F4F5),
    onPrimary = Color(0xFFFFFFFF),
    secondary = Color(0xFFFFFFFF),
    accent = Color(0xFF29282D),
    accent_1 = Color(0xFFE8E8EA),
    onAccent = Color(0xFFFFFFFF),
    background = Color(0xFFFFFFFF),
    background1 = Color(0xFF29282D),
    background5 = Color(0xFF6E6D73),
    background7 = Color(0xFF29282D),
    background_1 = Color(0xFF29282D),
    background_1_0 = Color(0xFF29282D),
    background_7 = Color(0xFF76757B),
    background_9 = Color(0xFFD9D9DC),
    background_10 = Color(0xFFFFFFFF),
    background_11 = Color(0xFFC4C4C8),
    background_12 = Color(0xFF8E8D92),
    body1gradient1 = Color(0x00FFFFFF),
    body1gradient2 = Color(0xFFFFFFFF),
    surface = Color(0xFFFFFFFF),
    surface3 = Color(0xFF29282D),
    surface_3 = Color(0xFF29282D),
    error = Color(0xFFD32F2F),
    error_1 = Color(0xFFFDECEC),
    error_2 = Color(0xFFB71C1C),
)

/**
 * Only six roles change for dark mode. Every other role, including the error colours and
 * platformPrimary, keeps its light value.
 */
internal val darkAppThemeColors = lightAppThemeColors.copy(
    primary = Color(0xFFF4F4F5),
    onPrimary = Color(0xFF1F1E22),
    secondary = Color(0xFF1F1E22),
    background = Color(0xFF1F1E22),
    background_10 = Color(0xFF1F1E22),
    surface = Color(0xFF29282D),
)

/**
 * Being static, a new value recomposes the whole subtree below the provider rather than only its
 * readers. With no provider above, reads get the light palette.
 */
val LocalAppThemeColor = staticCompositionLocalOf { lightAppThemeColors }
