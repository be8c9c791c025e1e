/*
 * Maps a country and backend environment to a fixed UrlsConfig built from two strings: a gateway
 * URL shared by all countries in that environment, and a second host that differs per country. The
 * lookup is pure and keeps no state, so it can be called at any time and in any order. The inner
 * when expressions have no else branch, so adding a Country subtype stops compilation until a
 * branch is added here.
 */
package de.vallador.shared.config

object ApiConfigUtils {
    /**
     * Builds a new UrlsConfig on each call. Every pair of the nine countries and two environments
     * yields a value; for example, (DE, STAGING) gives the staging gateway with
     * dev-1.portal-de-staging.example.
     */
    fun getDefaultConfig(country: Country, backendEnvironment: BackendEnvironment): UrlsConfig =
        when (backendEnvironment) {
            // In production, the second argument is the bare portal-<country>.example host, and
            // all countries share the prod gateway.
            BackendEnvironment.PRODUCTION ->
                when (country) {
                    is Country.AT -> UrlsConfig(
                        "https://service-gateway.prod.example", "portal-at.example"
                    )
                    is Country.BE -> UrlsConfig(
                        "https://service-gateway.prod.example", "portal-be.example"
                    )
                    is Country.DE -> UrlsConfig(
                        "https://service-gateway.prod.example", "portal-de.example"
                    )
                    is Country.ES -> UrlsConfig(
                        "https://service-gateway.prod.example", "portal-es.example"
                    )
                    is Country.IT -> UrlsConfig(
                        "https://service-gateway.prod.example", "portal-it.example"
                    )
                    is Country.CH -> UrlsConfig(
                        "https://service-gateway.prod.example", "portal-ch.example"
                    )
                    is Country.PT -> UrlsConfig(
                        "https://service-gateway.prod.example", "portal-pt.example"
                    )
                    is Country.PL -> UrlsConfig(
                        "https://service-gateway.prod.example", "portal-pl.example"
                    )
                    is Country.TR -> UrlsConfig(
                        "https://service-gateway.prod.example", "portal-tr.example"
                    )
                }
            // Staging hosts add a dev-1 prefix and a -staging suffix to the production host name,
            // and the gateway moves to the staging domain.
            BackendEnvironment.STAGING ->
                when (country) {
                    is Country.AT -> UrlsConfig(
                        "https://service-gateway.staging.example", "dev-1.portal-at-staging.example"
                    )
                    is Country.BE -> UrlsConfig(
                        "https://service-gateway.staging.example", "dev-1.portal-be-staging.example"
                    )
                    is Country.DE -> UrlsConfig(
                        "https://service-gateway.staging.example", "dev-1.portal-de-staging.example"
                    )
                    is Country.ES -> UrlsConfig(
                        "https://service-gateway.staging.example", "dev-1.portal-es-staging.example"
                    )
                    is Country.IT -> UrlsConfig(
                        "https://service-gateway.staging.example", "dev-1.portal-it-staging.example"
                    )
                    is Country.CH -> UrlsConfig(
                        "https://service-gateway.staging.example", "dev-1.portal-ch-staging.example"
                    )
                    is Country.PT -> UrlsConfig(
                        "https://service-gateway.staging.example", "dev-1.portal-pt-staging.example"
                    )
                    is Country.PL -> UrlsConfig(
                        "https://service-gateway.staging.example", "dev-1.portal-pl-staging.example"
                    )
                    is Country.TR -> UrlsConfig(
                        "https://service-gateway.staging.example", "dev-1.portal-tr-staging.example"
                    )
                }
        }
}
