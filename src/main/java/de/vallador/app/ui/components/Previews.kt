/*
 * Defines multipreview annotations for Compose previews. ThemePreviews renders a composable twice,
 * once without and once with the night UI mode. ThemedPreview renders one 411 by 891 dp frame.
 */
package de.vallador.app.ui.components

import android.content.res.Configuration
import androidx.compose.ui.tooling.preview.Preview
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

/** Previews a composable in the light and the dark system theme. */
@Preview(name = "Light", showBackground = true)
@Preview(name = "Dark", showBackground = true, uiMode = Configuration.UI_MODE_NIGHT_YES)
@Target(AnnotationTarget.FUNCTION)
annotation class ThemePreviews

/** Previews a composable on a phone-sized screen with its background. */
@Preview(showBackground = true, widthDp = 411, heightDp = 891)
@Target(AnnotationTarget.FUNCTION)
annotation class ThemedPreview

/** Spacing used around preview content. */
val paddingMedium: Dp = 16.dp
val paddingSmall: Dp = 8.dp
