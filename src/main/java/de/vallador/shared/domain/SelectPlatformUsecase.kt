/*
 * Selects a platform for the user. A non-empty URL triggers a fetch of platform info, which is
 * merged into a copy of the data with defaults. The result goes to the user repository, and a null
 * selection also clears the stored one.
 */
package de.vallador.shared.domain

import de.vallador.shared.data.network.login.PlatformData
import de.vallador.shared.data.network.platform.LoginType
import de.vallador.shared.data.network.platform.PlatformInfo
import de.vallador.shared.data.repository.PlatformRepository
import de.vallador.shared.data.repository.UserRepository

class SelectPlatformUsecase(
    private val userRepository: UserRepository,
    private val platformRepository: PlatformRepository
) {
    suspend operator fun invoke(platformData: PlatformData?) {

        // A null or empty URL skips the fetch, so the defaults apply: disclaimer shown, no
        // languages, email/password login.
        val platformInfo = platformData?.url
            ?.takeIf(String::isNotEmpty)
            ?.let { url ->
                platformRepository.getPlatformInfo(url)
            }

        val data = platformData
            ?.copy(
                shortName = platformInfo?.shortName,
                showDisclaimer = platformInfo?.showDisclaimer ?: true,
                languages = platformInfo?.languages ?: emptyList(),
                loginType = platformInfo?.loginType ?: LoginType.EMAIL_PASSWORD
            )

        userRepository.onPlatformSelected(data)  

        if (platformData == null) {
            // Remove persisted platform selection
            platformRepository.clearSelectedPlatform()
        }
    }
}
