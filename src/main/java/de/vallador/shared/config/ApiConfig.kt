/*
 * Pairs a backend environment with the URLs to call and the country's requestedWithValue; a given
 * urlsConfig takes precedence.
 */
package de.vallador.shared.config

/**
 * Without a custom urlsConfig the built-in URLs of the country and environment apply.
 */
class ApiConfig(
    country: Country,
    val backendEnvironment: BackendEnvironment,
    urlsConfig: UrlsConfig?,
) {
    val urlsConfig: UrlsConfig? = urlsConfig ?: ApiConfigUtils.getDefaultConfig(country, backendEnvironment)
    val xRequestedWithValue: String = country.requestedWithValue
}
