/*
 * Writes the response's numeric status code as a Napier debug message whenever the build variant
 * differs from LIVE, whatever that status happens to be.
 */
package de.vallador.shared.data.network

import de.vallador.shared.config.BuildVariant
import io.github.aakira.napier.Napier
import io.ktor.client.statement.HttpResponse

internal class UnauthorizedResponseLogger(private val api: PlatformApi) {

    suspend operator fun invoke(response: HttpResponse) {
        if (api.coreConfig.variant.buildVariant != BuildVariant.LIVE) {
            Napier.d("PlatformApi HTTP status: ${response.status.value}")
        }
    }
}
