/*
 * Forwards the given URL unchanged to the user repository's requestHomeUrlWithLang call.
 */
package de.vallador.shared.domain

import de.vallador.shared.data.repository.UserRepository

class UpdateLanguageUsecase(
    private val userRepository: UserRepository
) {
    suspend operator fun invoke(url: String) {
        userRepository.requestHomeUrlWithLang(url)
    }
}
