/*
 * Fetches app info from the platform API and caches it, with a timestamp, in AppInfoPreference. A
 * mutex makes concurrent calls run one after another instead of overlapping.
 */
package de.vallador.shared.data.repository

import de.vallador.shared.data.network.PlatformApi
import de.vallador.shared.data.network.util.NetworkResult
import de.vallador.shared.data.preferences.app.AppInfoPreference
import io.github.aakira.napier.Napier
import kotlin.time.Clock
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

class AppInfoRepository(
    private val platformApi: PlatformApi,
    val preferences: AppInfoPreference
) {
    // Mutex to ensure mutual exclusion
    private val mutex = Mutex()

    suspend fun requestAppInfo() {
        mutex.withLock {
            val response = when(val result = platformApi.getAppInfo()) {
                is NetworkResult.Success -> {
                    // Cache and timestamp are written only on success. On error, the earlier
                    // cached info and its time stay as they were, and only null is logged.
                    preferences.appInfo = result.data
                    preferences.lastRequestTimeAppInfo = Clock.System.now().toEpochMilliseconds()
                    result.data
                }
                is NetworkResult.Error -> null
            }
            Napier.d { "AppInfoRepository getAppInfo $response" }
        }
    }
}
