/*
 * Prints an HTTP response's numeric status code to standard output when the build variant isn't
 * LIVE; in LIVE builds the call does nothing.
 */
package de.vallador.shared.data.network

import de.vallador.shared.config.BuildVariant
import io.ktor.client.statement.HttpResponse

internal class ResponseStatusLogger(private val api: PlatformApi) {

    suspend operator fun invoke(response: HttpResponse) {
            if (api.coreConfig.variant.buildVariant != BuildVariant.LIVE) {
                println("PlatformApi HTTP status: ${response.status.value}")
            }
    }
}
