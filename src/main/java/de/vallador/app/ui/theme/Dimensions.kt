/*
 * Holds fixed layout sizes, such as the 48 dp button height.
 */
package de.vallador.app.ui.theme

import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

object Dimensions {
    val buttonHeight: Dp = 48.dp
}
