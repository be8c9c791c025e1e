/*
 * Ktor client Logger that prints every log message to standard output with a prefix, except when
 * the configured build variant is LIVE.
 */
package de.vallador.shared.data.network

import de.vallador.shared.config.BuildVariant
import io.ktor.client.plugins.logging.Logger

class MockedHttpLogger(private val api: PlatformApi) : Logger {

    override fun log(message: String) {
        if (api.coreConfig.variant.buildVariant != BuildVariant.LIVE) {
            println("Logger Ktor =>$message")
        }
    }
}
