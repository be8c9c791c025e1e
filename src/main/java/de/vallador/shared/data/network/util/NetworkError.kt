/*
 * Lists the kinds of failure a network call can report as the error side of its result; each
 * constant's type string repeats its own name.
 */
package de.vallador.shared.data.network.util

enum class NetworkError(
    val type: String,
) : Error {
    REQUEST_TIMEOUT("REQUEST_TIMEOUT"),
    UNAUTHORIZED("UNAUTHORIZED"),
    CONFLICT("CONFLICT"),
    ALREADY_EXISTS("ALREADY_EXISTS"),
    TOO_MANY_REQUESTS("TOO_MANY_REQUESTS"),
    NO_INTERNET("NO_INTERNET"),
    PAYLOAD_TOO_LARGE("PAYLOAD_TOO_LARGE"),
    SERVER_ERROR("SERVER_ERROR"),
    SERIALIZATION("SERIALIZATION"),
    UNKNOWN("UNKNOWN"),
}
