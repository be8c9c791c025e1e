/*
 * Lists the three kinds of onboarding page: intro, notifications and offers.
 */
package de.vallador.app.ui.onboarding

enum class OnboardingType {
    INTRO,
    NOTIFICATIONS,
    OFFERS
}
