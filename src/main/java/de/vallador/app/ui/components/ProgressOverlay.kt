/*
 * Draws a full-size Box that tints whatever lies beneath it with the background colour and centres
 * a spinner. With the default alpha of 0.5, half of the content below shows through. The box
 * carries the shared loading test tag, so UI tests can find it.
 */
package de.vallador.app.ui.components

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.semantics.testTag
import de.vallador.app.ui.theme.AppTheme
import de.vallador.app.ui.utils.CBAccessibilityIdentifiers

/**
 * A loading indicator over the whole available space, on the background colour at [alpha]
 * (1f hides what lies beneath).
 */
@Composable
fun ProgressOverlay(alpha: Float = 0.5f) {
    Box(
        modifier = Modifier
            .fillMaxSize()
            .background(AppTheme.colors.background.copy(alpha = alpha))
            .semantics {
                testTag = CBAccessibilityIdentifiers.General.Items.LOADING.fullIdentifier
            },
        contentAlignment = Alignment.Center,
    ) {
        // platformPrimary is never null. AppThemeProvider fills it from the argument, the platform
        // design or the palette.
        CircularProgressIndicator(color = AppTheme.colors.platformPrimary)
    }
}
