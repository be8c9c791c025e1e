/*
 * Draws a two-line row spanning the full width: a bold primary-coloured title over a smaller value
 * in background_7. It is padded 16 dp at the sides and 8 dp above and below. The caller's modifier
 * comes first, so it applies outside the width and padding.
 */
package de.vallador.app.ui.settings.developer

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import de.vallador.app.ui.theme.AppTheme

/**
 * One developer value: its [title] and, below it, the value itself.
 */
@Composable
fun DeveloperOptionItem(
    modifier: Modifier = Modifier,
    title: String,
    subtitle: String,
) {
    Column(
        modifier = modifier
            .fillMaxWidth()
            .padding(horizontal = 16.dp, vertical = 8.dp),
    ) {
        Text(
            text = title,
            style = AppTheme.typography.bodySmallBold,
            color = AppTheme.colors.primary,
        )
        Text(
            text = subtitle,
            style = AppTheme.typography.subline,
            color = AppTheme.colors.background_7,
        )
    }
}
