/*
 * Loads platform texts and turns each entry's CRLF line breaks in startpage into HTML break tags.
 */
package de.vallador.shared.domain

import de.vallador.shared.data.network.login.PlatformText
import de.vallador.shared.data.repository.PlatformRepository

class GetPlatformTextsUsecase(private val platformRepository: PlatformRepository) {
    suspend operator fun invoke(): Map<String, PlatformText>? {
        // A null map from the repository yields null, and a null startpage stays null.
        return platformRepository.getPlatformTexts()?.run {
            mapValues { (_, value) ->
                value.copy(
                    startpage = value.startpage?.replace("\r\n", "<br />")
                )
            }
        }
    }
}
