/*
 * Wraps a collector of Set-Cookie header strings and passes each value on only while its cookie's
 * expiry is still in the future; otherwise it emits null downstream.
 */
package de.vallador.shared.domain

import io.ktor.http.parseServerSetCookieHeader
import kotlin.time.Clock
import kotlin.time.ExperimentalTime
import kotlinx.coroutines.flow.FlowCollector

class CookieFilterCollector(private val collector: FlowCollector<String?>) :
    FlowCollector<String?> {

    @OptIn(ExperimentalTime::class)
    override suspend fun emit(value: String?) {
        val cookie = value?.let { parseServerSetCookieHeader(it) }
        val expiresTimeInMillis = cookie?.expires?.timestamp
        // A null value or a cookie without an expiry date counts as invalid, so such cookies reach
        // the collector as null.
        val isCookieValid = expiresTimeInMillis?.let { expiresInMillis ->
            expiresInMillis > Clock.System.now().toEpochMilliseconds()
        } ?: false
        collector.emit(if (isCookieValid) value else null)
    }
}
