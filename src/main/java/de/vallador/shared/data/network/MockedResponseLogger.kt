/*
 * Logs an HTTP response's numeric status code as a Napier debug message, but only when the
 * configured build variant is not LIVE.
 */
package de.vallador.shared.data.network

import de.vallador.shared.config.BuildVariant
import io.github.aakira.napier.Napier
import io.ktor.client.statement.HttpResponse

internal class MockedResponseLogger(private val api: PlatformApi) {

    suspend operator fun invoke(response: HttpResponse) {
        if (api.coreConfig.variant.buildVariant != BuildVariant.LIVE) {
            Napier.d("PlatformApi HTTP status: ${response.status.value}")
        }
    }
}
