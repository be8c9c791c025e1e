/*
 * Builds a Ktor MockEngine that answers every request locally. A request whose encoded path ends
 * with /api/app/info gets a 200 JSON body with fixed variant and startpage_action fields, and any
 * other request gets a 404 with a JSON error body.
 */
package de.vallador.shared.data.network

import de.vallador.shared.annotations.ExcludeFromCoverage
import io.ktor.client.engine.mock.MockEngine
import io.ktor.client.engine.mock.respond
import io.ktor.http.HttpHeaders
import io.ktor.http.HttpStatusCode
import io.ktor.http.headersOf
import io.ktor.utils.io.ByteReadChannel
import io.ktor.utils.io.core.toByteArray

@ExcludeFromCoverage
fun createMockEngine(): MockEngine {
    // The path match is by suffix, so any host or path prefix ending in /api/app/info also gets
    // the canned answer.
    return MockEngine { requestData ->
        if (requestData.url.encodedPath.endsWith("/api/app/info")) {
            respond(
                content = ByteReadChannel(
                    """
                        {
                            "variant": "light",
                            "startpage_action": "appindex"
                        }
                        """.trimIndent().toByteArray(Charsets.UTF_8)
                ),
                status = HttpStatusCode.OK,
                headers = headersOf(
                    HttpHeaders.ContentType,
                    "application/json"
                )
            )
        } else {
            // Unmatched paths get an HTTP 404 response rather than an exception.
            respond(
                content = ByteReadChannel("""{"error":"Not mocked"}"""),
                status = HttpStatusCode.NotFound,
                headers = headersOf(HttpHeaders.ContentType, "application/json")
            )
        }
    }
}
