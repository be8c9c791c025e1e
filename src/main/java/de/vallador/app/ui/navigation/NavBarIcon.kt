/*
 * Shows a fixed 24dp icon that switches between two drawable resources based on `isSelected`.
 */
package de.vallador.app.ui.navigation

import androidx.annotation.DrawableRes
import androidx.compose.foundation.layout.size
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.unit.dp

@Composable
fun NavBarIcon(@DrawableRes activeIconResId: Int, @DrawableRes inactiveIconResId: Int, isSelected: Boolean) {
    // With a null contentDescription, accessibility services treat the icon as decorative.
    Icon(
        painter = painterResource(id = if (isSelected) activeIconResId else inactiveIconResId),
        contentDescription = null,
        modifier = Modifier.size(24.dp)
    )
}
