/*
 * Renders one developer-settings row with a title on the left and a switch on the right. Tapping
 * the row and flipping the switch both call the same no-argument callback. The caller holds the
 * state: it must flip `checked` itself, because the switch's new value is never passed on.
 */
package de.vallador.app.ui.settings.developer

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Switch
import androidx.compose.material3.SwitchDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.tooling.preview.Preview
import androidx.compose.ui.unit.dp
import de.vallador.app.ui.theme.AppTheme

@Composable
fun ToggleItem(
    title: String,
    checked: Boolean,
    onCheckedChange: () -> Unit,
) {
    // Keyed on `onCheckedChange`, so the same wrapper lambda is kept across recompositions until
    // the caller passes a different callback instance.
    val onClick = remember(onCheckedChange) {
        {
            onCheckedChange()
        }
    }

    Row(
        modifier = Modifier
            .fillMaxWidth()
            .clickable(onClick = onClick)
            .padding(horizontal = 16.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.Start,
    ) {
        // `weight(1f)` gives the title all the width left over, which pushes the switch to the
        // row's end.
        Text(
            text = title,
            modifier = Modifier.weight(1f),
            color = AppTheme.colors.primary,
            style = AppTheme.typography.bodySmallBold,
        )

        // The switch ignores the new value and just toggles through the callback
        val onSwitchChange = remember(onCheckedChange) {
            { _: Boolean -> onCheckedChange() }
        }

        // The switch shows only `checked`, so if the caller does not update that value after the
        // callback, the switch stays where it was.
        Switch(
            checked = checked,
            onCheckedChange = onSwitchChange,
            colors = SwitchDefaults.colors(
                checkedThumbColor = AppTheme.colors.platformPrimary,
                checkedTrackColor = AppTheme.colors.background_9,
                uncheckedThumbColor = AppTheme.colors.background_7,
                uncheckedTrackColor = AppTheme.colors.background_9,
                uncheckedBorderColor = AppTheme.colors.background_9,
            ),
        )
    }
}

@Preview(showBackground = true)
@Composable
private fun ToggleItemPreview() {
    // Shows the checked state with a no-op callback, so toggling in the preview changes nothing.
    AppTheme(
        content = {
            ToggleItem(
                title = "Toggle Title",
                checked = true,
                onCheckedChange = {},
            )
        },
    )
}
