package de.vallador.app.ui.settings.featurestoggles

import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.res.stringResource

import de.vallador.app.R
import de.vallador.app.ui.components.ToolbarComponent

@Composable
fun FeatureToggleScreen(
    showQrButton: Boolean,
    onBackPressed: () -> Unit,
    onShowQrButton: () -> Unit,
    onOnboardingCacheCleared: () -> Unit,
) {
    ToolbarComponent(
        title = stringResource(R.string.android_settings_web_to_native),
        onBackPressed = remember(onBackPressed) {
            { onBackPressed() }
        },
        content = {

        }
    )
}
