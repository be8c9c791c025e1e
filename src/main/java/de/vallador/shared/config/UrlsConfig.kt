package de.vallador.shared.config

/**
 * API gateway URL and platform domain; the app stores it as JSON under these field names.
 */
data class UrlsConfig(
    val apiUrl: String?,
    val platformDomain: String?,
)
