/*
 * Draws a single Text whose colour and bold body style are fixed, so only the text and the line
 * limit vary. lines must be at least 1, because Text requires a positive maxLines.
 */
package de.vallador.app.ui.components

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.text.style.TextOverflow
import de.vallador.app.ui.theme.AppTheme

/**
 * A label in the primary text colour, cut with an ellipsis after [lines] lines.
 */
@Composable
fun PrimaryText(text: String, lines: Int) {
    Text(
        text = text,
        color = AppTheme.colors.primary,
        style = AppTheme.typography.bodyBold,
        maxLines = lines,
        overflow = TextOverflow.Ellipsis,
    )
}
