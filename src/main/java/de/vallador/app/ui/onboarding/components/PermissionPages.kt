package de.vallador.app.ui.onboarding.components

import de.vallador.app.R
import de.vallador.app.ui.onboarding.OnBoardingPages
import de.vallador.app.ui.onboarding.OnboardingType

/** The location permission page, as the previews show it. */
internal val PERMISSION_PAGES = OnBoardingPages(
    image = R.drawable.onboarding_location,
    title = R.string.onboarding_page_offers_title,
    text = R.string.onboarding_page_offers_text,
    onboardingType = OnboardingType.OFFERS,
    bottomTextResourceId = R.string.onboarding_page_button_use_location
)
