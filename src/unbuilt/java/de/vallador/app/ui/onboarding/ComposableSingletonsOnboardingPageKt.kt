/*
 * Holds two composable lambdas as single shared instances. One is a skip-button label using the
 * theme's onPrimary colour and bodySmall style, and it ignores its Boolean argument. The other
 * previews OnboardingPage with empty callbacks and two nulls.
 */
package de.vallador.app.ui.onboarding

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import de.vallador.app.R
import de.vallador.app.ui.theme.AppTheme

/**
 * Each val in an object is created once, so every caller reuses the same lambda instance.
 */
internal object `ComposableSingletons$OnboardingPageKt` {
    // Label of the skip button
    val `lambda$-247644886`: @Composable (Boolean) -> Unit = {
        Text(
            stringResource(R.string.onboarding_skip),
            Modifier,
            AppTheme.colors.onPrimary,
            style = AppTheme.typography.bodySmall,
        )
    }

    // Preview of the onboarding page with no-op callbacks
    val `lambda$1573680420`: @Composable () -> Unit = {
        OnboardingPage({ }, { }, null, null)
    }
}
