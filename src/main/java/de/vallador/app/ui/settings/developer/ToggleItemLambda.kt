/*
 * Holds a composable that shows a checked toggle row whose change callback does nothing.
 */
package de.vallador.app.ui.settings.developer

import androidx.compose.runtime.Composable

val toggleItemLambda: @Composable (() -> Unit) = {
    ToggleItem(title = "Dummy error page", checked = true, onCheckedChange = {})
}
