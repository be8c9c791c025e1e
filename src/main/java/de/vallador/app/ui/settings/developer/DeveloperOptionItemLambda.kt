/*
 * Holds a composable that shows one developer option row with a fixed title and subtitle.
 */
package de.vallador.app.ui.settings.developer

import androidx.compose.runtime.Composable

val developerOptionItemLambda: @Composable (() -> Unit) = { DeveloperOptionItem(title = "JWT Token", subtitle = "Token") }
