/*
 * Describes one onboarding screen by drawable and string resource IDs plus its OnboardingType. The
 * optional bottom text stays null unless a page sets it, and FIRST_STEP supplies a ready intro
 * page.
 */
package de.vallador.app.ui.onboarding

import androidx.annotation.DrawableRes
import androidx.annotation.StringRes
import de.vallador.app.R

data class OnBoardingPages(
    @DrawableRes val image: Int,
    @StringRes val title: Int,
    @StringRes val text: Int,
    val onboardingType: OnboardingType,
    @StringRes val bottomTextResourceId: Int? = null
) {
    companion object {
        /** The first intro page, as the previews show it. */
        val FIRST_STEP = OnBoardingPages(
            image = R.drawable.onboarding_benefits,
            title = R.string.onboarding_page_benefits_title,
            text = R.string.onboarding_page_benefits_text,
            onboardingType = OnboardingType.INTRO
        )
    }
}
