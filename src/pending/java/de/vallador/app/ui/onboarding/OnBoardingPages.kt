package de.vallador.app.ui.onboarding

import androidx.annotation.DrawableRes
import androidx.annotation.StringRes

/**
 * Resources for one onboarding screen. bottomTextResourceId stays null when the page has no bottom
 * text.
 */
data class OnBoardingPages(
    @DrawableRes val image: Int,
    @StringRes val title: Int,
    @StringRes val text: Int,
    val onboardingType: OnboardingType,
    @StringRes val bottomTextResourceId: Int? = null
)
