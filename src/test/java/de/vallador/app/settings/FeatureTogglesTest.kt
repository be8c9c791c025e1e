/*
 * Opens the feature toggles from the settings sheet and checks that each toggle is stored and
 * takes effect: the QR button on the platform selection, the onboarding after a relaunch, and the
 * brand-image setting as its use case reads it.
 */
package de.vallador.app.settings

import de.vallador.app.R
import de.vallador.shared.data.preferences.settings.SettingsPreference
import de.vallador.shared.data.repository.SettingsRepository
import de.vallador.shared.domain.LogoutUsecase
import de.vallador.shared.domain.ShouldShowWizardUsecase
import de.vallador.shared.domain.ShowBrandsAsImageUsecase
import de.vallador.shared.domain.UpdateBrandsAsImageUsecase
import kotlinx.coroutines.flow.first
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

/** Feature toggles, reached from the settings sheet: the QR button, the onboarding cache, brand images. */
class FeatureTogglesTest : SettingsUiTest() {

    private fun openFeatureToggles() {
        openSettings()
        click("showExperimentalFeatures")
        awaitShown(string(R.string.android_settings_web_to_native), "Show QR Button", "Clear Onboarding Cache")
    }

    @Test
    fun qrButtonToggleHidesTheScanButtonOnPlatformSelection() {
        start()
        openFeatureToggles()
        clickText("Show QR Button")
        // One tap must store false, so the QR button starts out shown.
        assertTrue(until { host.get<SettingsPreference>().showScanIcon == false })

        host.await { host.get<LogoutUsecase>()() }
        // Logout leads to the platform's login page; going back to the selection shows the welcome
        // screen, where the scan text must be missing.
        clickText(string(R.string.lbl_back_to_selection))
        awaitShown(string(R.string.welcome_title))
        assertFalse(screen().contains(string(R.string.platform_selection_scan_qr)))
    }

    @Test
    fun clearingTheOnboardingCacheShowsTheOnboardingAgain() {
        start()
        openFeatureToggles()
        clickText("Clear Onboarding Cache")
        assertTrue(until { host.get<ShouldShowWizardUsecase>()() })

        relaunch()
        awaitShown(string(R.string.onboarding_page_benefits_title))
    }

    @Test
    fun brandImagesToggleAgreesWithItsStoredValueFromTheStartAndAfterClear() {
        val settings = host.get<SettingsRepository>()
        // Runs without launching a screen: the first value of the use case's flow must equal the
        // repository's stored value, both at the start and after storing false and clearing.
        val shown = { host.await { host.get<ShowBrandsAsImageUsecase>()().first() } }
        assertEquals(settings.shouldShowBrandsAsImage(), shown())

        host.get<UpdateBrandsAsImageUsecase>()(false)
        host.await { settings.clear() }
        assertEquals(settings.shouldShowBrandsAsImage(), shown())
    }
}
