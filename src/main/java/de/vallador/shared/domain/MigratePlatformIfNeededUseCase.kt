/*
 * Migrates a stored platform URL into a platform selection: if one is stored, onboarding is marked
 * shown, platforms are searched by the URL's host and the first result is selected.
 */
package de.vallador.shared.domain

import de.vallador.shared.data.preferences.getStoredPlatformUrl
import de.vallador.shared.data.preferences.onboarding.OnboardingPreference
import io.ktor.http.Url

class MigratePlatformIfNeededUseCase(
    private val searchPlatformUsecase: SearchPlatformUsecase,
    private val selectPlatformUsecase: SelectPlatformUsecase,
    private val onboardingPreference: OnboardingPreference
) {
    suspend operator fun invoke() {
        val storedUrl = getStoredPlatformUrl()
        if (storedUrl.isEmpty()) return

        // Set before the search, so it stays set even when no platform matches.
        onboardingPreference.onBoardingShown = true

        val platformHost = Url(storedUrl).host
        val platforms = searchPlatformUsecase(platformHost)
        if (platforms.isEmpty()) return

        selectPlatformUsecase(platforms.first())
    }
}
