/*
 * Draws the feature-toggle screen: a toolbar with back navigation above a column holding a
 * QR-button switch and a clickable item that clears the onboarding cache. It keeps no state of its
 * own and reports every interaction through the callbacks it receives.
 */
package de.vallador.app.ui.settings.featurestoggles

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource

import de.vallador.app.R
import de.vallador.app.ui.components.SettingsItem
import de.vallador.app.ui.components.ToolbarComponent
import de.vallador.app.ui.settings.developer.ToggleItem

@Composable
fun FeatureToggleScreen(
    showQrButton: Boolean,
    onBackPressed: () -> Unit,
    onShowQrButton: () -> Unit,
    onOnboardingCacheCleared: () -> Unit,
) {
    // Wrapping onBackPressed in a lambda remembered with it as the key gives the toolbar a stable
    // callback while the caller keeps passing the same function.
    ToolbarComponent(
        title = stringResource(R.string.android_settings_web_to_native),
        onBackPressed = remember(onBackPressed) {
            { onBackPressed() }
        },
        content = { contentPadding ->
            Column(modifier = Modifier.padding(contentPadding)) {
                ToggleItem(title = "Show QR Button", checked = showQrButton, onCheckedChange = onShowQrButton)
                SettingsItem("Clear Onboarding Cache", "clearOnboardingCache", onItemClicked = onOnboardingCacheCleared)
            }
        }
    )
}
