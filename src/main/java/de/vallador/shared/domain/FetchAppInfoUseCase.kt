/*
 * Requests fresh app info from AppInfoRepository when caching is disabled in settings or the last
 * request is more than a day old; otherwise it only logs a debug message.
 */
package de.vallador.shared.domain

import de.vallador.shared.data.preferences.settings.SettingsPreference
import de.vallador.shared.data.repository.AppInfoRepository
import io.github.aakira.napier.Napier
import kotlin.time.Clock
import kotlin.time.ExperimentalTime

class FetchAppInfoUseCase(
    private val appInfoRepository: AppInfoRepository,
    private val settingsPreference: SettingsPreference
) {

    @OptIn(ExperimentalTime::class)
    suspend operator fun invoke() {
        // The disable flag is nullable; only an explicit true skips the age check.
        if (settingsPreference.disableAppInfoCache == true || shouldRequestAppInfo()) {
            appInfoRepository.requestAppInfo()
        } else {
            Napier.d { "Do not request app info" }
        }
    }


    @OptIn(ExperimentalTime::class)
    private fun shouldRequestAppInfo(): Boolean {
        // With no stored time, 0 makes the difference the full current epoch time, far above one
        // day, so a request is made.
        val lastTimeCache = appInfoRepository.preferences.lastRequestTimeAppInfo ?: 0L
        val diff = Clock.System.now().toEpochMilliseconds() - lastTimeCache
        return diff > ONE_DAY_IN_MILLIS
    }

    companion object {
        // Minimum age of the cached app info before it is requested again
        private const val ONE_DAY_IN_MILLIS = 86_400_000L
    }
}
