/*
 * Holds a single shared preview lambda for PermissionPageContent, rendered with false and two
 * empty callbacks. Its OFFERS page uses the location image and sets bottomTextResourceId. It is
 * the only page in these previews that fills that optional field, so it exercises the bottom text.
 */
package de.vallador.app.ui.onboarding.components

import androidx.compose.runtime.Composable
import de.vallador.app.R
import de.vallador.app.ui.onboarding.OnBoardingPages
import de.vallador.app.ui.onboarding.OnboardingType

/**
 * The object's val is created once, so every use shares the same preview lambda.
 */
internal object `ComposableSingletons$PermissionPageContentKt` {

    // Preview of the location permission page with no-op callbacks
    val `lambda$740268778`: @Composable () -> Unit = {
        PermissionPageContent(
            OnBoardingPages(
                image = R.drawable.onboarding_location,
                title = R.string.onboarding_page_offers_title,
                text = R.string.onboarding_page_offers_text,
                onboardingType = OnboardingType.OFFERS,
                bottomTextResourceId = R.string.onboarding_page_button_use_location
            ), false, { }, { })
    }
}
