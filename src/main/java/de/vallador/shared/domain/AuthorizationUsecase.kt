/*
 * Passes login requests to UserRepository, either with username and password or with the SAML uid,
 * hash and platform data, and returns its success flag with an optional LegacyError.
 */
package de.vallador.shared.domain

import de.vallador.shared.data.network.login.LegacyError
import de.vallador.shared.data.network.login.PlatformData
import de.vallador.shared.data.repository.UserRepository

class AuthorizationUsecase(
    private val userRepository: UserRepository
) {

    suspend operator fun invoke(username: String, password: String, platformData: PlatformData): Pair<Boolean, LegacyError?> {
        return userRepository.login(username, password, platformData)
    }

    suspend operator fun invoke(param: LoginSamlParams): Pair<Boolean, LegacyError?> {
        return userRepository.loginSaml(param.uid, param.hash, param.platformData)
    }
}
