/*
 * Holds shared composable lambdas for the intro page. One is a continue-button label drawn in the
 * theme's background_1 colour and body style, with a RowScope receiver so it runs as row-laid-out
 * content. The other previews IntroPageContent with false and two empty callbacks.
 */
package de.vallador.app.ui.onboarding.components

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import de.vallador.app.R
import de.vallador.app.ui.onboarding.OnBoardingPages
import de.vallador.app.ui.onboarding.OnboardingType
import de.vallador.app.ui.theme.AppTheme

/**
 * The preview builds its page from the same values as OnBoardingPages.FIRST_STEP, so the two are
 * equal as data-class instances, yet it constructs a new one instead of reusing that constant.
 */
internal object `ComposableSingletons$IntroPageContentKt` {
    // Label of the continue button
    val `lambda$1223808608`: @Composable RowScope.() -> Unit = {
        Text(
            stringResource(R.string.onboarding_continue),
            color = AppTheme.colors.background_1,
            style = AppTheme.typography.body,
        )
    }

    // Preview of the intro page with no-op callbacks
    val `lambda$-2116145258`: @Composable () -> Unit = {
        IntroPageContent(
            OnBoardingPages(
                image = R.drawable.onboarding_benefits,
                title = R.string.onboarding_page_benefits_title,
                text = R.string.onboarding_page_benefits_text,
                onboardingType = OnboardingType.INTRO
            ), false, { }, { })
    }
}
