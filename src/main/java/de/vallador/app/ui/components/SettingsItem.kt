/*
 * Renders a full-width tappable settings row: a title that fills the free width, followed by an
 * arrow icon, with both dimmed when the row is disabled. The caller supplies the click handler,
 * the accessibility click label and the test tag. A preview shows the row inside the app theme on
 * a gradient background.
 */
package de.vallador.app.ui.components

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Icon
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.rotate
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.semantics.testTag
import androidx.compose.ui.tooling.preview.Preview
import androidx.compose.ui.unit.dp
import de.vallador.app.R
import de.vallador.app.ui.theme.AppTheme

/**
 * The semantics argument is used only as the row's test tag. When enabled is false, clickable
 * ignores taps and the text and icon switch to primary6.
 */
@Composable
fun SettingsItem(
    title: String,
    semantics: String,
    clickLabel: String? = null,
    enabled: Boolean = true,
    onItemClicked: () -> Unit,
) {
    // The padding comes after clickable, so the ripple and touch area also cover the padded space.
    Row(modifier = Modifier.fillMaxWidth().clickable(
        enabled = enabled,
        onClickLabel = clickLabel,
        onClick = { onItemClicked() },
    )
        .padding(start = 30.dp, end = 27.dp)
        .padding(vertical = 16.dp)
        .semantics { testTag = semantics },
        verticalAlignment = Alignment.CenterVertically
    ) {
        Text(
            title,
            style = AppTheme.typography.body,
            color = if (enabled) AppTheme.colors.primary else AppTheme.colors.primary6,
            modifier = Modifier.weight(1.0f),
        )
        // Turning the backspace icon by 180 degrees makes it point the other way, as a forward
        // arrow. A null contentDescription leaves it unannounced, since the title already labels
        // the row.
        Icon(
            painter = painterResource(R.drawable.baseline_keyboard_backspace_24),
            contentDescription = null,
            modifier = Modifier.rotate(180.0f),
            tint = if (enabled) AppTheme.colors.surface3 else AppTheme.colors.primary6,
        )
    }
}

@Composable
@Preview
private fun SettingsItemPreview() {
    AppTheme {
        Surface(modifier = Modifier.padding(20.dp), shape = RoundedCornerShape(10.dp)) {
            Column(
                modifier = Modifier.background(
                    Brush.verticalGradient(
                        listOf(
                            AppTheme.colors.body1gradient1, AppTheme.colors.body1gradient2
                        )
                    )
                )
            ) {
                // The empty trailing lambda is the onItemClicked handler.
                SettingsItem(title = "Title", semantics = "Title") {}
            }
        }
    }
}
